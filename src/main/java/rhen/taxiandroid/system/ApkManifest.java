/*
 * Parses an update manifest and keeps only the listed files whose local copy differs from the
 * listed MD5, so the caller learns what to fetch and how many bytes that is. parseManifest takes a
 * header, then for each three-field line hashes the file at basePath plus the name with Md5Util
 * and compares digests. Mismatched lines fill the shared entries vector and add their sizes to
 * totalSize; each parse resets both. The state field is only stored and read through its
 * accessors.
 */
package rhen.taxiandroid.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Vector;

public class ApkManifest {
    public static int STATE_UNKNOWN=-1;
    public static int STATE_LOADED=1;
    public static int STATE_PENDING=2;
    public static int STATE_SYNCED=3;

    public static class Md5Util {
        /**
         * Reads the file into a buffer sized by File.length() and returns its MD5 as lowercase
         * hex; a missing file is not an error here, since File.length() gives 0 and the empty
         * buffer is hashed.
         */
        public static String fileMd5(String path) throws IOException, NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance("MD5");
            File f = new File(path);
            byte[] body = new byte[(int) f.length()];
            try {
                FileInputStream fi = new FileInputStream(f);
                fi.read(body);
                fi.close();
            } catch (FileNotFoundException e) {
            }
            md.update(body);
            return toHex(md.digest());
        }

        /**
         * Each byte is printed as two unsigned lowercase hex digits, so -1 becomes "ff" and a
         * 16-byte digest gives 32 characters.
         */
        private static String toHex(byte[] bytes) {
            Formatter formatter = new Formatter();
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }
            return formatter.toString();
        }
    }

    private Vector entries;
    private String header;
    private int totalSize;
    /**
     * Prefixed to each manifest name as-is, with no separator added between them.
     */
    private String basePath;
    private int state;
    
    public ApkManifest(String _path){
        
        entries = new Vector();
        state=STATE_UNKNOWN;
        basePath = _path;
        setHeader("");
        totalSize=0;
    }
    
    /**
     * Every exception is swallowed; a null content, for example, fails before entries is cleared,
     * so the previous result stays.
     */
    public void parseManifest(String content, String header) {
        try {
            
            content = content.replace("\r", "");
            
            getEntries().clear();
            String[] fileLines = content.split("\n");
            
            // Filtering out of .apk lines is switched off
            if ("0".equals("1")) {
                fileLines = withoutApkLines(fileLines);
            }
            
            // When header is given it replaces the first line as header, and the first line is
            // skipped either way.
            if (header != null) {
                setHeader(header);
            } else {
                setHeader(fileLines[0]);
            }
            totalSize=0;                
            for (int idx=1;idx<fileLines.length;idx++){
                // Fields are split on single spaces, so "lib/a.so 0a1b 1200" gives three fields,
                // while a double space adds an empty field, making four, and the line is dropped.
                String[] line = fileLines[idx].split(" ");
                if (line.length == 3){
                    // With a header passed in, archive lines are dropped case-insensitively, so
                    // "App.APK" goes too.
                    if (header!=null && line[0].toUpperCase().endsWith(".APK")) continue;
                    if (!isRelativeInside(line[0].replace("\r","").replace(" ",""))) continue;

                    ApkManifest.ApkEntry entry = new ApkEntry();
                    entry.setFileName(line[0].replace("\r","").replace(" ",""));
                    entry.setMd5(line[1].replace("\r","").replace(" ","") );
                    entry.setRequired(false);
                    try{
                        entry.setSize(Integer.parseInt(line[2].replace("\r","").replace(" ","")));
                    }
                    catch(Exception e){
                        entry.setSize(0);
                    }
                    String md5Manifest = entry.getMd5();
                    
                    String fileHash = "";
                    try{
                        fileHash = Md5Util.fileMd5(basePath + entry.getFileName());
                    }
                    catch(Exception e){
                    }                                                
                    // Compared case-insensitively because fileMd5 returns lowercase hex; a hashing
                    // failure leaves fileHash empty for this comparison.
                    if (!fileHash.toUpperCase().equals(md5Manifest.toUpperCase())){                    
                        totalSize+=entry.getSize();
                        getEntries().add(entry);
                    }                            
                }
            }   
            
        } catch (Exception ex) { 
        }
    }

    /**
     * Splits on both / and \ and returns false if any segment is exactly "..", so "lib\..\x" fails
     * while "a..b/c" passes.
     */
    private static boolean isRelativeInside(String name) {
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    private String[] withoutApkLines(String[] fileLines) {
        List arrayList = new ArrayList();
        for (String str : fileLines) {
            if (!str.contains(".apk")) {
                arrayList.add(str);
            }
        }
        return (String[]) arrayList.toArray(new String[arrayList.size()]);
    }

    public Vector getEntries() {
        return entries;
    }
    public class ApkEntry {
        private String fileName;
        private String md5;
        private boolean required;
        private int size;

        public void setFileName(String _name) {
            fileName = _name;
        }
        
        public String getFileName() {
            return fileName;
        }
        
        public void setMd5(String _md5) {
            md5 = _md5;
        }
        
        public String getMd5() {
            return md5;
        }
        
        public void setSize(int _size) {
            size = _size;
        }
        
        public int getSize() {
            return size;
        }
        
        public void setRequired(boolean _value) {
            required = _value;
        }
    }
    
    /**
     * Trims and removes CR, LF and every space, so " v 1.2 " is stored as "v1.2".
     */
    public void setHeader(String header){
        this.header = header.trim().replace("\r", "").replace("\n", "").replace(" ", "");
    }
    public String getHeader(){
        return header.trim().replace("\r", "").replace("\n", "");
    }
    public int getTotalSize(){
        return totalSize;
    }
    public int getState(){
        return state;
    }
    public void setState(int state){
        this.state=state;
    }
}
