/*
 * Appends pipe-delimited rows about marketplace API calls to a per-credential log file, but only
 * for credentials whose company id equals one fixed value. The public logOk, logException and
 * logThrottling overloads differ only in the status word they pass on. One set records the
 * endpoint, JSON params and response code; the other records only an action name, with N/A in the
 * other columns. Both private log methods first check logEnabled, then get the file (creating its
 * directories), then append one line; any exception is printed to standard output and swallowed,
 * so the caller never sees it.
 */
package com.veldeza.marketplace.amazon;

import com.google.common.base.Throwables;
import com.veldeza.marketplace.CredentialBundle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import org.json.JSONObject;

public class AmazonEventLogger {

	/**
	 * Columns are timestamp, credential id, the params Action value, the full params JSON,
	 * endpoint, response code and status word.
	 */
	private void log(CredentialBundle credentialBundle, String endpoint, JSONObject params, int responseCode, String response){
		try {
			// The check runs before getFilePath, so credentials that are not enabled never cause
			// directories to be created.
			if(!logEnabled(credentialBundle)) {
				return;
			}
			Path filePath = getFilePath(credentialBundle);

           // CREATE with APPEND adds to an existing file or starts a new one; the
           // try-with-resources closes the writer, so each row is flushed as soon as it is
           // written.
           try (BufferedWriter bw = Files.newBufferedWriter(filePath, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {                
            	LocalDateTime now = LocalDateTime.now();
				// optString falls back to N/A when params has no Action key, so the third column
				// is never empty for a missing key.
				String row = now.toString()+"|"+credentialBundle.getCredential().getId()+"|"+params.optString("Action", "N/A")+"|"+params.toString()+"|"+endpoint+"|"+responseCode+"|"+response+"\n";
            	bw.write(row);
			}
           
		} catch(Exception e){
			System.out.println(Throwables.getStackTraceAsString(e));
		}
	}
	
    /**
     * The null checks are ordered so each getter is only called on a non-null object; the last
     * test unboxes the Long company id to compare it with the literal.
     */
    private boolean logEnabled(CredentialBundle credentialBundle) {
        return 	credentialBundle != null && 
        		credentialBundle.getCredential() != null &&
        		credentialBundle.getCredential().getCompany() != null && 
        		credentialBundle.getCredential().getCompany() == 18070L;
    }
    
    /**
     * The company id and then the credential id form nested directories, giving each credential
     * its own log file; createDirectories does nothing if they already exist.
     */
    private Path getFilePath(CredentialBundle credentialBundle) throws IOException {
        Path filePath = Paths.get("/opt/veldeza",
                "core",
                "company",
                credentialBundle.getCredential().getCompany().toString(),
                "credential",
                credentialBundle.getCredential().getId().toString(),
                "AmazonCall.log");
        Files.createDirectories(filePath.getParent());
        return filePath;
    	
    }
	
	public void logException(CredentialBundle credentialBundle, String action){
		log(credentialBundle, action, "Exception");
	}
	
	public void logOk(CredentialBundle credentialBundle, String action){
		log(credentialBundle, action, "OK");
	}
	
	public void logThrottling(CredentialBundle credentialBundle, String action){
		log(credentialBundle, action, "Throttling");
	}
		

	
	/**
	 * Keeps the same seven-column layout as the params variant by writing N/A for params, endpoint
	 * and response code.
	 */
	private void log(CredentialBundle credentialBundle, String action, String response){
		try {
			if(!logEnabled(credentialBundle)) {
				return;
			}
			Path filePath = getFilePath(credentialBundle);

           try (BufferedWriter bw = Files.newBufferedWriter(filePath, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {                
            	LocalDateTime now = LocalDateTime.now();
				String row = now.toString()+"|"+credentialBundle.getCredential().getId()+"|"+action+"|N/A|N/A|N/A|"+response+"\n";
            	bw.write(row);
			}
           
		} catch(Exception e){
			System.out.println(Throwables.getStackTraceAsString(e));
		}
		
	}
	
	
	public void logException(CredentialBundle credentialBundle, String endpoint, JSONObject params, int responseCode) {
		log(credentialBundle, endpoint, params, responseCode, "Exception");
	}
	
	public void logOk(CredentialBundle credentialBundle, String endpoint, JSONObject params, int responseCode) {
		log(credentialBundle, endpoint, params, responseCode, "OK");
	}

	public void logThrottling(CredentialBundle credentialBundle, String endpoint, JSONObject params, int responseCode) {
		log(credentialBundle, endpoint, params, responseCode, "Throttling");
	}
	
	
}
