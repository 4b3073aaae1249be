package com.garmevik.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private String appName;
	private String logDirectory;
	private String uploadUrl;

	/**
	 *
	 * Construct a new exception handler.
	 * Reports are saved under logDirectory and uploaded to uploadUrl, when either is set.
	 *
	 * @param applicationName Name of the application being tracked. Spaces are removed.
	 *
	 */
	public CrashReporter(String applicationName) {
		// A null applicationName throws NullPointerException here.
		this.appName = applicationName.replace(" ", "");
		logDirectory = "/sdcard";
		uploadUrl = null;
		// The handler in place at construction is captured here, so this object must be built
		// before it is installed as the default; otherwise it would delegate to itself.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Format is local yyyyMMddHHmmss, a dash, then epoch milliseconds.
	 */
	private String createTimestamp() {
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
        Long time = System.currentTimeMillis();
        return df.format(date) + "-" + time.toString();
	}

	/**
	 * Main Handler Function. Called when uncaught Exception/Error occurs in the application
	 *
	 * @param thread The thread that threw the Exception or Error
	 * @param throwable The Throwable object that was caught
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String timestamp = createTimestamp();

		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);

		String error = result.toString();

		printWriter.close();

		String name = appName + "-" + timestamp + ".txt";

		if (logDirectory != null) {
            saveStackTraceToFile(error, name);
            Logger.error("Logger", error, throwable);
		}

		if (uploadUrl != null) {
		    uploadStackTrace(error, name);
		}

		// Delegated last, after the file and upload, so the previous handler still runs once the
		// report exists.
		this.defaultHandler.uncaughtException(thread, throwable);
	}

	private void saveStackTraceToFile(String error, String filename) {
		try {
		    // Reports go to logDirectory/com.garmevik.uAccess/name. Any failure, including a
		    // directory that cannot be made, is caught and only logged.
		    File dir = new File(this.logDirectory + "/com.garmevik.uAccess");
            dir.mkdirs();
            String path = dir + "/" + filename;
		    Logger.info("Logger", "Sending exception to file: ", path);
			BufferedWriter bos = new BufferedWriter(new FileWriter(path));
			bos.write(error);
			bos.flush();
			bos.close();
		} catch (Exception e) {
    		Logger.info("Logger", "Caught exception writing stack trace to file.");
		}
	}

	/**
	 * Runs on the crashing thread. An IOException is printed and dropped; other exceptions
	 * propagate.
	 */
	private void uploadStackTrace(String error, String filename) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(uploadUrl);
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("filename", filename));
        parameters.add(new BasicNameValuePair("stacktrace", error));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            httpClient.execute(httpPost);
    	} catch (IOException e) {
            e.printStackTrace();
    	}
	}
}
