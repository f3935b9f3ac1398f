/*
 * Runs a ThumbNailer by hand. main splits a fixed office start command into tokens, then calls
 * testFileConversion. That method points java.util.logging at a properties file resolved through
 * KafkaRCPConstants. It then builds a ThumbNailer from an explicit OpenOffice home and the gs
 * executable, renders one 500-pixel-wide png of the same HTML file nineteen times, and finally
 * calls the static shutDown.
 */
package org.garvivik.util.images;

import java.io.IOException;
import java.util.StringTokenizer;

import org.kafkaRCP.core.KafkaRCPConstants;

public class FeldWaldWiese
{

    public static void main(String[] args) throws Exception {
        String strCommand = "soffice -headless -accept=socket,port=8100;urp;";
        // StringTokenizer splits on whitespace, so this command yields three tokens: the program
        // name and its two dash options.
        StringTokenizer st = new StringTokenizer(strCommand);
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++)
            cmdarray[i] = st.nextToken();
        
        FeldWaldWiese feldWaldWiese = new FeldWaldWiese();
        feldWaldWiese.testFileConversion();
    }
    
    
    public void testFileConversion()
            throws IOException
    {
        System.setProperty("java.util.logging.config.file", KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/logging.properties"));
        
        ThumbNailer nailer = new ThumbNailer("/usr/lib/ooo3", "gs");
        
        
        // Each of the 19 passes uses the same source and destination, so every pass overwrites the
        // png written by the one before.
        for (int i=0; i<19; ++i) {
            System.err.println(i + 1 +"      ffffffffffffffffffffffffffffffffff");
            nailer.generateThumbNails("/home/someuser/misc/bookz/javabuch/html/k100316.html",
                                  "/home/someuser/muell/bla",
                                  1,
                                  500,
                                  "png");
        }

        ThumbNailer.shutDown();
    }

}
