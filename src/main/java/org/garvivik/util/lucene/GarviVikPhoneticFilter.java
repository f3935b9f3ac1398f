package org.garvivik.util.lucene;

import com.tangentum.phonetix.PhoneticEncoder;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;

public class GarviVikPhoneticFilter extends TokenFilter
{
  // the current token
  private Token currentToken = null;

  // index of the encoder applied to the current input token
  private int actualIndex;

  // the phonetic encoders used
  private final PhoneticEncoder[] encoder;

  // the KeywordAttribute of the original token
  private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);
  
  // the Term attribute used
  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

  public GarviVikPhoneticFilter(TokenStream in, PhoneticEncoder phoneticEncoder)
  {
    super(in);
    this.encoder = phoneticEncoder != null ? new PhoneticEncoder[] {phoneticEncoder} : null;
    // Starting the index at the array length makes the first call read a new input token before
    // encoding.
    this.actualIndex = encoder != null ? encoder.length : 0;
  }

  public GarviVikPhoneticFilter(TokenStream in, PhoneticEncoder[] phoneticEncoder)
  {
    super(in);
    this.encoder = phoneticEncoder;
    this.actualIndex = encoder != null ? encoder.length : 0;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean incrementToken() throws IOException
  {
    if (encoder == null)
      return input.incrementToken();

    if (encoder.length == 1)
    {
      if (! input.incrementToken())
        return false;

      // A null encoder slot, and a keyword-marked term, emits the term unchanged.
      if (encoder[0] == null || keywordAttr.isKeyword())
        return true;

      // encode the term text
      char[] buffer = termAtt.buffer();
      int bufferLength = termAtt.length();
      String strKey = encoder[0].generateKey(new String(buffer, 0, bufferLength));
      
      // replace the term text with its phonetic key
      termAtt.copyBuffer(strKey.toCharArray(), 0, strKey.length());
      
      return true;
    }

    // each input token is emitted once per encoder
    actualIndex++;
    // With two encoders, the index runs 0 and then 1 for each input token, so each token is
    // emitted twice with different keys. On the second emission the term buffer already holds the
    // first key, so the second encoder encodes that key.
    if (actualIndex >= encoder.length)
    {
      if (! input.incrementToken())
      {
        // Resetting the index to the length makes every later call also report the end of the
        // stream.
        actualIndex = encoder.length;
        return false;
      }

      actualIndex = 0;
    }
    
    if (encoder[actualIndex] == null || keywordAttr.isKeyword())
      return true;

    char[] buffer = termAtt.buffer();
    int bufferLength = termAtt.length();
    String strKey = encoder[actualIndex].generateKey(new String(buffer, 0, bufferLength));

    // replace the term text with its phonetic key
    termAtt.copyBuffer(strKey.toCharArray(), 0, strKey.length());
    
    return true;
  }
}
