/*
 * Replaces the terms of a Lucene token stream with phonetic keys, keeping each source token's
 * offsets and type. A null encoder array passes tokens through unchanged. One encoder yields one
 * key token per input token, and several encoders repeat each input token once per encoder.
 * actualIndex and the buffered currentToken carry the state between next() calls.
 */
package org.garvivik.index;

import com.tangentum.phonetix.PhoneticEncoder;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

public class GarviVikPhoneticFilter extends TokenFilter
{

    private final PhoneticEncoder[] encoder;
    /**
     * Index of the encoder to apply to currentToken; at encoder.length or beyond, the next call
     * must first pull a fresh input token.
     */
    private int actualIndex;
    private Token currentToken=null;
    
    public GarviVikPhoneticFilter(TokenStream in, PhoneticEncoder phoneticEncoder)
    {
        super(in);
        encoder = phoneticEncoder!=null ? new PhoneticEncoder[]{phoneticEncoder} : null;
        // Starting at the array length makes the first next() call fetch a token before any
        // encoder is used.
        actualIndex=encoder!=null ? encoder.length : 0;
    }

    public GarviVikPhoneticFilter(TokenStream in, PhoneticEncoder[] phoneticEncoder)
    {
        super(in);
        encoder = phoneticEncoder;
        actualIndex=encoder!=null ? encoder.length : 0;
    }
    
    /* (non-Javadoc)
     * @see org.apache.lucene.analysis.TokenStream#next()
     */
    @Override
    public Token next() throws IOException
    {
        if(encoder==null)
            return input.next();

        if(encoder.length==1){
            Token t=input.next();
            if(t==null) return null;
            // A null encoder in the only slot returns the input token itself.
            return encoder[0]!=null ? new Token(encoder[0].generateKey(new String(t.termBuffer(),0,t.termLength())),t.startOffset(),t.endOffset(),t.type()) : t;
        }
        
        // with several encoders, each input token is emitted once per encoder, prefixed with the encoder name
        actualIndex++;
        if(actualIndex>=encoder.length){
            currentToken = input.next();
            if(currentToken==null){
                // Keeps the counter at the fetch threshold after the stream ends, so later calls
                // go back to the input.
                actualIndex=encoder.length;
                return null;
            }
            actualIndex=0;
        }
        
            // Example with two encoders: input tokens A and B give enc0:key(A), enc1:key(A),
            // enc0:key(B), enc1:key(B), each with the offsets of its source token.
            return encoder[actualIndex]==null ? currentToken : new Token(
			                                                    encoder[actualIndex].toString() 
			                                                    + ":"
			                                                    + encoder[actualIndex].generateKey(new String(currentToken.termBuffer(),0,currentToken.termLength()))
			                                                    ,
		                                                        currentToken.startOffset(),
		                                                        currentToken.endOffset(),
		                                                        currentToken.type()
		                                                        );
    }
}
