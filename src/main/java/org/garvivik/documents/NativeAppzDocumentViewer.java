/*
 * Opens a document in an external program chosen from one configured lookup table, trying the
 * document's Content-Type values first, then the source's file extension, then its URI scheme.
 * When no program is found, it instead fills a simple in-app view with the document's titles and
 * bodies. For message/rfc822 documents the table entry names a mail client and a port. The client
 * is started on a background thread and, once its output reports its socket, is told over a local
 * socket which message to open. file: sources are first resolved to an existing local path, trying
 * other drive letters on Windows.
 */
package org.garvivik.documents;

import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.text.StringUtils;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.garvivik.config.NativeAppsConfigView;
import org.garvivik.core.GarviVikDocument;
import org.kafkaRCP.ui.KafkaRCP;

public class NativeAppzDocumentViewer
{

    public static void showWithNativeViewer(GarviVikDocument document2View, Component parent4ErrorMessage) throws Exception
    {
        String strApp2Start = null;

        String strSourceURIOrPath = document2View.getAttributeValue("source");

        //1. first try: check mime type of the document and find a viewer application for this type
        for (String strMimeType : document2View.getAttributeValues("Content-Type"))
        {
            if(strMimeType != null)
            {
                // Each non-null value replaces the previous lookup result, so the last non-null
                // Content-Type decides the outcome of this step.
                strApp2Start = NativeAppsConfigView.getMimetype2ViewerAppMap().getProperty(strMimeType);
            }
        }

        //2. 2nd try: check the suffix of the source URI for the file extension
        if(strApp2Start == null && !StringUtils.nullOrWhitespace(strSourceURIOrPath))
        {
            //check the file extension (the suffix of the address string)
            int iPointIndex = strSourceURIOrPath.lastIndexOf(".");
            if(iPointIndex != -1)
            {
                // Extension keys keep the dot, so "notes.txt" is looked up as ".txt". The last dot
                // anywhere in the string counts, even one inside a directory name.
                String strIdentifier = strSourceURIOrPath.substring(iPointIndex, strSourceURIOrPath.length());//include the point
                strApp2Start = NativeAppsConfigView.getMimetype2ViewerAppMap().getProperty(strIdentifier);
            }
        }

        //3. 3rd try: check the scheme part of the URI (like mail:<mail-address>)
        if(strApp2Start == null && !StringUtils.nullOrWhitespace(strSourceURIOrPath))
        {
            //check the scheme (the prefix of the address string)
            int iPointIndex = strSourceURIOrPath.indexOf(":");
            if(iPointIndex != -1)
            {
                // Scheme keys keep the colon, so a source starting with "mailto:" is looked up as
                // "mailto:". The first colon in the string is used.
                String strIdentifier = strSourceURIOrPath.substring(0, iPointIndex + 1);//include the colon
                strApp2Start = NativeAppsConfigView.getMimetype2ViewerAppMap().getProperty(strIdentifier);
            }
        }

        if(strApp2Start == null)//no mimemtype specific application exist -> check whether the document has attributes which allows to show a simple view (take a look to "GarviVikSimpleIndexEntryView")
        {
            // The content pane of the view opened under this plugin path is cast, so it must be a
            // GarviVikSimpleIndexEntryView or a ClassCastException is thrown.
            GarviVikSimpleIndexEntryView indexEntryView = (GarviVikSimpleIndexEntryView)KafkaRCP.showView("./plugins/views/Documents/simpleIndexEntryView", null).getContentPane();

            //build string from all title entries
            StringBuilder strbAllContent4Title = new StringBuilder();
            for (String strAttVal : document2View.getAttributeValues("title"))
            {
                strbAllContent4Title.append(", ").append(strAttVal);
            }
            // Each title is prefixed with ", " and substring(2) drops the leading one: titles "A"
            // and "B" give ", A, B" and then "A, B". No titles, or a single empty title (just ",
            // "), both yield "".
            String strTitle4View = strbAllContent4Title.length() < 3?"":strbAllContent4Title.substring(2);
            if(strTitle4View.equals(""))
            {
                // Falls back to the source; if that also yields null, the placeholder below is
                // used.
                strTitle4View = document2View.getAttributeValue("source");
            }
            if(strTitle4View == null)
            {
                strTitle4View = "-no title + source available-";
            }
            indexEntryView.setTitle(strTitle4View);

            //build string from all body entries
            StringBuilder strbAllContent4Body = new StringBuilder();

            boolean bFirst = true;
            for (String strAttVal : document2View.getAttributeValues("body"))
            {
                // The separator goes only between entries, so a single body is shown unchanged and
                // no bodies give an empty text.
                if(!bFirst)
                {
                    strbAllContent4Body.append("\n" +
                            " ___________________________Next body entry:___________________________________________________\n");
                }
                bFirst = false;
                strbAllContent4Body.append(strAttVal);
            }
            String strBody = strbAllContent4Body.toString();

            indexEntryView.setText2View(strBody);

            return;

        }

        try//the viewer application allows to open one or more source URIs:
        {
            if("message/rfc822".equals(document2View.getAttributeValue("Content-Type")))
            {
                // The entry has the form command:port, split at the last colon: "mailclient
                // -x:4711" gives command "mailclient -x" and port 4711. A missing colon or a
                // non-numeric port throws an exception that the IOException handler does not
                // catch.
                int splitIndex = strApp2Start.lastIndexOf(":");
                String command = strApp2Start.substring(0, splitIndex);
                int port = Integer.valueOf(strApp2Start.substring(splitIndex+1));
                String mail = strSourceURIOrPath;
                // the client's output is read outside the calling (UI) thread
                new Thread(() -> startThunderbird(command, port, mail)).start();
                return;
            }
            // MalformedURLException from the resolution is an IOException and is reported by the
            // handler below, while URISyntaxException leaves the method.
            if(strSourceURIOrPath.startsWith("file:"))
            {
                String strSourceURIOrPathNew = document2View.getAttributeValue("source");
                strSourceURIOrPathNew = ensureWindowsDriveAccessibility(strSourceURIOrPathNew);
                if (strSourceURIOrPathNew == null)  // did not find file on the different drives
                {
                    Logger.getLogger(NativeAppzDocumentViewer.class.getName()).warning("File '" + strSourceURIOrPath + "' not found");
                    JOptionPane.showMessageDialog(parent4ErrorMessage, "File '" + strSourceURIOrPath + "' not found.", "Sorry", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                strSourceURIOrPath = strSourceURIOrPathNew;
            }

            //prepare arguments (the first entry calls the executable application):
            String[] commandAndParms = new String[]
                    {
                            strApp2Start
                            , strSourceURIOrPath
                    };

            // The array form passes the path as one argument without splitting it on spaces, and
            // the program is started without waiting for it.
            Runtime.getRuntime().exec(commandAndParms);
        }
        catch (IOException e)
        {
            Logger.getLogger(NativeAppzDocumentViewer.class.getName()).severe(ExceptionUtils.createStackTraceString(e));
            JOptionPane.showMessageDialog(parent4ErrorMessage, "Failure by executing the native viewer application '" + strApp2Start +
                                                               "'.\nCheck whether it is installed and try to set an absolute path.\n\n" +
                                                               ExceptionUtils.createStackTraceString(e)
                , "Sorry", JOptionPane.ERROR_MESSAGE);
        }
    }

    protected static String ensureWindowsDriveAccessibility(String strSourceURIOrPath) throws MalformedURLException, URISyntaxException
    {
        // The URL must map to a file URI, and that file is first checked relative to the current
        // drive.
        File fPath = new File(new URL(strSourceURIOrPath).toURI());
        if (fPath.exists())
        { // path exists relative to current drive
            return fPath.getAbsolutePath();
        }
        // check driver letter on windows
        else if (System.getProperty("os.name").startsWith("Windows") && strSourceURIOrPath.charAt(1) != ':')
        { // did not find path relative to current drive
            // try other drives
            for (char driveLetter = 'c'; driveLetter <= 'z'; driveLetter++)
            {
                // Prefixes each drive letter from c to z onto the parsed path, so "\data\x.pdf"
                // becomes "c:\data\x.pdf", then "d:\data\x.pdf", until one exists.
                StringBuilder strbNewPath = new StringBuilder();
                strbNewPath.append(driveLetter).append(':').append(fPath.getPath());
                File fNewPath = new File(strbNewPath.toString());
                if (fNewPath.exists())
                {
                    return fNewPath.getAbsolutePath();
                }
            }
        }
        // Null makes the caller report the file as not found; off Windows only the first check is
        // made.
        return null;
    }

    private static void startThunderbird(String command, int port, String mail)
    {
        try
        {
            // The single-string exec splits the command on whitespace, so the configured entry may
            // carry arguments.
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String c;
            // Other output lines are skipped. If the output ends without the socket line, the
            // connection below is still attempted.
            while ((c = in.readLine()) != null)
            {
                if (!c.startsWith("Socket opened on port"))
                {
                    continue;
                }
                // A port mismatch is reported but not fatal; the message is still sent to the
                // configured port.
                if (!c.endsWith(String.valueOf(port)))
                {
                    Logger.getLogger(NativeAppzDocumentViewer.class.getName()).severe("GarviVik and Thunderbird port do not match!");
                    JOptionPane.showMessageDialog(null, "GarviVik and Thunderbird extension port do not match!", "Sorry", JOptionPane.ERROR_MESSAGE);
                }
                Thread.sleep(2000); //give thunderbird some time to finish its startup
                break;
            }
            in.close();
        }
        catch (IOException e)
        {
            Logger.getLogger(NativeAppzDocumentViewer.class.getName()).severe(ExceptionUtils.createStackTraceString(e));
            JOptionPane.showMessageDialog(null, "Failure by executing Thunderbird with command '" + command + "'.\n" +
                                                    "Check whether it is installed and try to set an absolute path.\n\n" +
                                                    ExceptionUtils.createStackTraceString(e)
                , "Sorry", JOptionPane.ERROR_MESSAGE);
        }
        catch (InterruptedException e)
        {
            Logger.getLogger(NativeAppzDocumentViewer.class.getName()).severe(ExceptionUtils.createStackTraceString(e));
        }

        try
        {
            // Sends one newline-terminated "open" command carrying the source string, then closes;
            // connection failures are only logged.
            Socket sock = new Socket("localhost",port);
            OutputStream out = sock.getOutputStream();
            String message = "open " + mail + "\n";
            out.write(message.getBytes());
            sock.close();
        }
        catch (IOException e)
        {
            Logger.getLogger(NativeAppzDocumentViewer.class.getName()).severe(ExceptionUtils.createStackTraceString(e));
        }
    }
}
