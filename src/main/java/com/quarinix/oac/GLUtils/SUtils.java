/*
 * Reads text from a file path or a raw resource, writes strings to files, and looks up a key=value
 * setting. Resource reads use the Context stored by setContext, so that call must come first or
 * they return null. The read helpers swallow their errors and return null; WriteFile prints the
 * stack trace instead.
 */
package com.quarinix.oac.GLUtils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SUtils {

    /**
     * Stays null until setContext; only ReadFile(int) depends on it.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String ReadFile(final String path) {
        File file;
        FileInputStream fInputStream;
        try {

            file = new File(path);

            if (!file.exists())
                return null;

            fInputStream = new FileInputStream(file);
            BufferedReader f = new BufferedReader(new InputStreamReader(
                    fInputStream));

            StringBuilder str = new StringBuilder();
            String c;

            // readLine drops the line breaks and none are appended, so lines "a" and "b" come back
            // as "ab".
            while ((c = f.readLine()) != null) {
                str.append(c);
            }

            f.close();
            fInputStream.close();

            return str.toString();

        } catch (Exception e) {
        }

        return null;
    }

    public static String ReadFile(final int resId) {
        if (sContext == null)
            return null;

        InputStream fInputStream;
        try {

            fInputStream = sContext.getResources().openRawResource(resId);
            BufferedReader f = new BufferedReader(new InputStreamReader(
                    fInputStream));

            StringBuilder str = new StringBuilder();
            String c;

            while ((c = f.readLine()) != null) {
                str.append(c);
                // Unlike the path version, each line is followed by "\n", so "a" and "b" give
                // "a\nb\n".
                str.append("\n");
            }

            f.close();
            fInputStream.close();

            return str.toString();

        } catch (Exception e) {
        }

        return null;
    }

    public static void WriteFile(final String path, final String data) {
        FileOutputStream fos;

        try {

            File file = new File(path);
            File dir = file.getParentFile();

            // Parent folders are created first so FileOutputStream can open a file in a new
            // directory; a null parent means a bare file name.
            if(dir != null && !dir.exists()) {
            	dir.mkdirs();
            }
          
            // Truncates any existing file; data is encoded with the platform default charset.
            fos = new FileOutputStream(file);
            fos.write(data.getBytes());
            fos.flush();
            fos.close();

            return;

        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public static String getOverriddenSetting(String filepath,String settingToRead){
    	try {
	    	String data = ReadFile(filepath);
	    	if(data==null||data.length()==0) return null;
	        String[] lines = data.split("\n");
	        for(String line:lines){
	        	if(!line.contains("=")) continue;
	        	String[] tokens = line.split("=");
	        	// "key=" splits into a single token, so a setting with an empty value is skipped.
	        	if(tokens.length<2) continue;
	        	// Only the text between the first and second "=" is returned, so "k=a=b" gives
	        	// "a"; the first matching key wins.
	        	if(tokens[0].trim().equals(settingToRead)) return tokens[1].trim();        	
	        }
    	}catch(Exception e){
    	}
        return null;
    }        
}
