/*
 * Reads and writes app data under the external files directory's "mobixData" folder, using Simple
 * XML's Persister to turn domain objects into XML and back. The goods, stocks, surveys, routes and
 * contragents-data readers parse bundled raw resources by first copying each one to a temporary
 * file with stream2file. The write*Xml methods and readContragentsXml resolve a subfolder of
 * "mobixData" and create any missing folders before writing. The plain-text helpers create or
 * overwrite files there, and Logger calls writeStringToFile in append mode for its log file. The
 * Context must be set before any method that resolves a path or resource.
 */
package com.syridex.mobixapp.connectors;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.R;
import com.syridex.mobixapp.data.ContragentsDataGroup;
import com.syridex.mobixapp.data.ContragentsGroup;
import com.syridex.mobixapp.data.DateFormatTransformer;
import com.syridex.mobixapp.data.Goods;
import com.syridex.mobixapp.data.LocDataGroup;
import com.syridex.mobixapp.data.Orders;
import com.syridex.mobixapp.data.Response;
import com.syridex.mobixapp.data.ResponseWrapper;
import com.syridex.mobixapp.data.RouteGroup;
import com.syridex.mobixapp.data.Stocks;
import com.syridex.mobixapp.data.Surveys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;

public class FileReadWriter {
    /**
     * Shared by every instance and used only to timestamp the error line that readDataGroupXml
     * passes to Logger.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat(
            "HH:mm:ss.SSS dd.MM.yyyy");
    private TextView tvOut = null;
    Context context = null;
    private boolean showDebugInfo = false;
    private Serializer ser = null;

    public FileReadWriter(Context context) {
        this.context = context;
        // Boolean.valueOf yields true only for the text "true" in any letter case, so any other
        // resource value turns the Logt toasts off.
        showDebugInfo = Boolean.valueOf(context
                .getString(R.string.show_debug_info));
        ser = new Persister();
    }

    public void setTextViewOut(TextView tv) {
        tvOut = tv;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public File writeStringToFile(String outputStr, String dirName,
                                  String fileName) {
        // Calls the four-argument overload with append false, so any existing content is replaced.
        return writeStringToFile(outputStr, dirName, fileName, false);
    }

    /**
     * Unlike writeStringToFile, this does not create the subfolder, so createNewFile throws
     * IOException to the caller when it is missing. Opening with append false truncates the file,
     * and getBytes encodes with the platform default charset.
     */
    public File writeStringWithReplaceOnConflict(String outputStr, String dirName,
                                                 String fileName) throws IOException {

        File basicDir = context.getExternalFilesDir("mobixData");
        File dir = new File(basicDir, dirName);
        File scoreFile = new File(dir, fileName);

        if (!scoreFile.exists()) {
            scoreFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(scoreFile, false);
        try {
            fos.write(outputStr.getBytes());
        } finally {
            // The stream is closed even if the write throws, and the write error still reaches the
            // caller.
            fos.close();
        }
        return scoreFile;
    }

    /**
     * IOExceptions are printed and swallowed, so a File is returned even when nothing was written.
     * Callers that need to know about a failure must check the file itself.
     */
    public File writeStringToFile(String outputStr, String dirName,
                                  String fileName, boolean append) {

        File initFile = null;

        try {
            initFile = createFile(dirName, fileName);
            FileOutputStream fos = new FileOutputStream(initFile, append);

            OutputStreamWriter osw = new OutputStreamWriter(fos);
            // In append mode the stream already starts at the end of the file, so append and write
            // both add to the existing content.
            if (append) {
                osw.append(outputStr);
            } else {
                osw.write(outputStr);
            }

            // Closing the writer flushes its buffered characters into fos; without it the text
            // could be lost.
            osw.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return initFile;
    }

    public File createFile(String dirName, String fileName) {
        return createFile(dirName, fileName, false);
    }

    /**
     * With recreate true the file is deleted first, so it comes back empty. The public overload
     * passes false, which keeps existing content. Missing folders are created with mkdirs.
     */
    private File createFile(String dirName, String fileName, boolean recreate) {
        File createdFile = null;
        try {
            File basicDir = context.getExternalFilesDir("mobixData");
            File dir = new File(basicDir, dirName);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            createdFile = new File(dir, fileName);

            if (recreate) {
                createdFile.delete();
            }

            if (!createdFile.exists()) {
                createdFile.createNewFile();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return createdFile;
    }

    /**
     * The File is returned whether or not it existed, and no folders are created.
     */
    public File deleteFile(String dirName, String fileName) {
        File basicDir = context.getExternalFilesDir("mobixData");
        File dir = new File(basicDir, dirName);
        File createdFile = new File(dir, fileName);

        if (createdFile.exists()) {
            createdFile.delete();
        }

        return createdFile;
    }


    /**
     * Parses the bundled goods raw resource. Any failure is printed and rethrown as a plain
     * Exception whose message carries the cause's toString, not the cause object.
     */
    public Goods readGoodsXml(String fileName) throws Exception {
        Goods resultGoods = null;


        try {
            File basicDir = context.getExternalFilesDir("mobixData");

            InputStream rawInputStream = context.getResources().openRawResource(
                    R.raw.goods);

            Serializer ser = new Persister();

            resultGoods = ser.read(Goods.class, stream2file(rawInputStream));

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Goods Xml-reading Error: " + e.toString());
        }
        return resultGoods;
    }

    /**
     * The temp file name ends in "xml" with no dot, because createTempFile appends the suffix as
     * given. IOExceptions while copying are printed and not rethrown, so a partly copied file can
     * be returned. The caller's input stream is always closed here.
     */
    public static File stream2file(InputStream in) throws IOException {
        final File tempFile = File.createTempFile("temp", "xml");
        tempFile.deleteOnExit();
        OutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports end of stream with -1.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            System.out.println("Done!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tempFile;
    }


    /**
     * Follows the same raw-resource, temp-file and wrap-on-error steps as readGoodsXml, using the
     * stocks resource.
     */
    public Stocks readStocksXml(String fileName) throws Exception {
        Stocks resultStocks = null;

        try {
            File basicDir = context.getExternalFilesDir("mobixData");

            InputStream rawInputStream = context.getResources().openRawResource(
                    R.raw.stocks);

            Serializer ser = new Persister();

            resultStocks = ser.read(Stocks.class, stream2file(rawInputStream));


        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Goods Xml-reading Error: " + e.toString());
        }
        return resultStocks;
    }

    /**
     * Same steps as readGoodsXml, applied to the surveys raw resource.
     */
    public Surveys readSurveysXml(String fileName) throws Exception {
        Surveys resultSurveys = null;
        try {

            InputStream rawInputStream = context.getResources().openRawResource(
                    R.raw.surveys);

            Serializer ser = new Persister();

            resultSurveys = ser.read(Surveys.class, stream2file(rawInputStream));

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("RoutesData Xml-reading Error: " + e.toString());
        }

        return resultSurveys;
    }

    /**
     * Same steps as readGoodsXml, applied to the routeset raw resource.
     */
    public RouteGroup readRouteGroupXml(String fileName) throws Exception {
        RouteGroup resultRoutes = null;
        try {
            InputStream rawInputStream = context.getResources().openRawResource(
                    R.raw.routeset);

            Serializer ser = new Persister();

            resultRoutes = ser.read(RouteGroup.class, stream2file(rawInputStream));

            File basicDir = context.getExternalFilesDir("mobixData");

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("RoutesData Xml-reading Error: " + e.toString());
        }

        return resultRoutes;

    }


    /**
     * createNewFile does nothing when the file exists, and Persister.write then replaces its
     * content. Exceptions reach the caller unchanged.
     */
    public void writeGPSXml(String outDirName, String filename,
                            LocDataGroup locDataGroup) throws Exception {
        try {

            File basicDir = context.getExternalFilesDir("mobixData");
            File outDir = new File(basicDir, outDirName);
            File fileToWriteIn = new File(outDir, filename);

            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            fileToWriteIn.createNewFile();

            Serializer ser = new Persister();
            ser.write(locDataGroup, fileToWriteIn);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Differs from the other writers only in the serializer.
     */
    public void writeOrdersXml(String outDirName, String filename,
                               Orders orders) throws Exception {
        try {

            File basicDir = context.getExternalFilesDir("mobixData");
            File outDir = new File(basicDir, outDirName);
            File fileToWriteIn = new File(outDir, filename);

            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            fileToWriteIn.createNewFile();
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            // Binding Date to DateFormatTransformer with the dd.MM.yyyy pattern makes Date fields
            // go through that transformer instead of Simple's default date handling.
            RegistryMatcher matcher = new RegistryMatcher();
            matcher.bind(Date.class, new DateFormatTransformer(df));
            Serializer ser = new Persister(matcher);
            ser.write(orders, fileToWriteIn);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Writes like writeGPSXml, but the Format makes the output start with the given UTF-8 XML
     * declaration.
     */
    public void writeSurveysXml(String outDirName, String filename,
                                Surveys surveys) throws Exception {
        try {
            File basicDir = context.getExternalFilesDir("mobixData");
            File outDir = new File(basicDir, outDirName);
            File fileToWriteIn = new File(outDir, filename);

            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            fileToWriteIn.createNewFile();

            Serializer ser = new Persister(new Format(
                    "<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));
            ser.write(surveys, fileToWriteIn);
        } catch (Exception e) {
            throw e;
        }
    }


    public void writeRouteGroupXml(String outDirName, String filename,
                                   RouteGroup routesGroup) throws Exception {
        try {

            File basicDir = context.getExternalFilesDir("mobixData");
            File outDir = new File(basicDir, outDirName);
            File fileToWriteIn = new File(outDir, filename);

            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            fileToWriteIn.createNewFile();

            Serializer ser = new Persister();
            ser.write(routesGroup, fileToWriteIn);

        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Appends a new line with the value's string form to the view's current text; a null view is
     * ignored. As with any Android view change, it must run on the thread that owns the view.
     */
    void Log(TextView tv, Object str) {
        if (tv != null) {
            tv.setText(tv.getText() + "\n" + str);
            tv.invalidate();
        }
    }

    /**
     * Same steps as readGoodsXml for the contragents raw resource. It also passes a timestamped
     * error line to Logger.log, which writes only when Logger's debug flag is on.
     */
    public ContragentsDataGroup readDataGroupXml(String fileName) throws Exception {
        ContragentsDataGroup resultContragents = null;

        try {
            InputStream rawInputStream = context.getResources().openRawResource(
                    R.raw.contragents);

            Serializer ser = new Persister();

            resultContragents = ser.read(ContragentsDataGroup.class, stream2file(rawInputStream));


        } catch (Exception e) {
            e.printStackTrace();

            Logger.log(formatter.format(new Date()) + " - " + e.toString());
            throw new Exception("ContragentsData Xml-reading Error: " + e.toString());
        }
        return resultContragents;
    }


    /**
     * Returns a readable report of what happened instead of throwing. The outcome is also stored
     * in respWrapper, which must not be null when the file exists.
     */
    public String readInitResponseFile(String dirName, String filename,
                                       ResponseWrapper respWrapper) {
        String result = "readInitResponseFile():\n";

        try {

            File basicDir = context.getExternalFilesDir("mobixData");
            File fileToWriteIn = new File(basicDir, dirName + "/" + filename);

            Serializer ser = new Persister();


            // A missing file is not an error: the report says so, and respWrapper is left
            // untouched.
            if (!fileToWriteIn.exists()) {
                result += "No ServerResponse in file " + filename
                        + " in directory " + dirName + "\n";
            } else {

                // The parsed response is stored before the number check. If responseCode is not
                // numeric, response stays set but fileIsReaden remains false, so callers should
                // test the flag.
                respWrapper.response = ser.read(Response.class,
                        fileToWriteIn);
                // fails with an exception if the response code is not a number
                int responseCode = Integer.valueOf(respWrapper.response.responseCode);
                result += "ServerResponse from file " + filename
                        + " is successfully readen\n";


                respWrapper.fileIsReaden = true;
            }

        } catch (Exception e) {
            result += "Exception while reading ServerResponse from file "
                    + filename + " : " + e.toString() + "\n";
            e.printStackTrace();
            Log.e("READINIT", e.toString());
        }
        return result;
    }


    /**
     * A checked exception that carries only a message.
     */
    public static class DatabaseAccessingException extends Exception {
        public DatabaseAccessingException(String str) {
            super(str);
        }
    }

    /**
     * Shows a long toast only when debug info is on and a context is set.
     */
    void Logt(String str) {
        if (showDebugInfo && context != null) {
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the raw-resource readers, this parses a file at mobixData/dirName/fileName. Any
     * failure, including a missing file, is rethrown as XmlReadingException.
     */
    public ContragentsGroup readContragentsXml(String dirName,
                                               String fileName) throws XmlReadingException {
        ContragentsGroup resultContragents = null;

        try {
            File basicDir = context.getExternalFilesDir("mobixData");
            File fileToRead = new File(basicDir, dirName + "/" + fileName);

            Serializer ser = new Persister();

            resultContragents = ser.read(ContragentsGroup.class, fileToRead);

        } catch (Exception e) {
            throw new XmlReadingException(
                    "ContragentsData Xml-reading Exception: " + e.toString());
        }
        return resultContragents;
    }

    public static class XmlReadingException extends Exception {
        public XmlReadingException(String str) {
            super(str);
        }
    }


    /**
     * The destination is created or truncated. The loop stops when read returns -1 at end of file.
     */
    public void copyFileUsingFileStreams(File source, File dest)
            throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            // A stream that was never opened is null and skipped, so the original error, such as
            // a missing source, reaches the caller.
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        }
    }


}
