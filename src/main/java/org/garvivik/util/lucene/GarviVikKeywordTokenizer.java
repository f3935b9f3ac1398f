/*
 * incrementToken reads the reader to its end into the term buffer, on the first call after
 * construction or reset. It reports what it read as one token with offsets 0 to the character
 * count. Each later call returns false until reset clears the done flag. An empty input still
 * yields one token, of length 0.
 */
package org.garvivik.util.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Emits the entire input as a single token.
 */
public class GarviVikKeywordTokenizer extends Tokenizer {

  private static final int DEFAULT_BUFFER_SIZE = 256;

  private boolean done = false;
  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

  public GarviVikKeywordTokenizer(Reader input) {
    this(input, DEFAULT_BUFFER_SIZE);
  }

  public GarviVikKeywordTokenizer(Reader input, int bufferSize) {
    super(input);
  }

  @Override
  public boolean incrementToken() throws IOException {
    if (!done) {
      done = true;
      int upto = 0;
      clearAttributes();
      char[] buffer = termAtt.buffer();
      while (true) {
        // Reads into the free part of the buffer; upto counts the characters read so far.
        final int length = input.read(buffer, upto, buffer.length-upto);
        if (length == -1) break;
        upto += length;
        // When the buffer is full it is enlarged, so input longer than the buffer keeps being read
        // without losing characters.
        if (upto == buffer.length)
          buffer = termAtt.resizeBuffer(1+buffer.length);
      }
      termAtt.setLength(upto);
      // correctOffset maps the positions through any character filters, so the offsets refer to
      // the original text.
      offsetAtt.setOffset(correctOffset(0), correctOffset(upto));
      return true;
    }
    return false;
  }
  
  /**
   * 
   * @see org.apache.lucene.analysis.Tokenizer#reset()
   */
  public void reset() throws IOException {
	  super.reset();
	  // Without this, a reused tokenizer would produce no token for its next input.
	  done = false;
  }

}
