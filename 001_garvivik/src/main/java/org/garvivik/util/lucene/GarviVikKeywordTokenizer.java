package org.garvivik.util.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Emits the entire input as a single token.
 */
public class GarviVikKeywordTokenizer extends Tokenizer {

  private static final int DEFAULT_BUFFER_SIZE = 256;

  private boolean done = false;

  public GarviVikKeywordTokenizer(Reader input) {
    this(input, DEFAULT_BUFFER_SIZE);
  }

  public GarviVikKeywordTokenizer(Reader input, int bufferSize) {
    super(input);
  }

  @Override
  public Token next(final Token reusableToken) throws IOException {
    assert reusableToken != null;
    // The whole input becomes one token, and later calls return null until reset.
    if (!done) {
      done = true;
      int upto = 0;
      reusableToken.clear();
      char[] buffer = reusableToken.termBuffer();
      // The buffer grows whenever it fills, so input of any length is read completely. Empty input
      // still gives one token of length 0.
      while (true) {
        final int length = input.read(buffer, upto, buffer.length-upto);
        if (length == -1) break;
        upto += length;
        if (upto == buffer.length)
          buffer = reusableToken.resizeTermBuffer(1+buffer.length);
      }
      reusableToken.setTermLength(upto);
      reusableToken.setStartOffset(0);
      reusableToken.setEndOffset(upto);
      return reusableToken;
    }
    return null;
  }
  
  /**
   * 
   * @see org.apache.lucene.analysis.Tokenizer#reset(java.io.Reader)
   */
  public void reset(Reader input) throws IOException {
	  super.reset(input);
	  // Without clearing done, a reused tokenizer would emit nothing for the new reader.
	  done = false;
  }

}
