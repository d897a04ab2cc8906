/*
 * Client for a remote account service, reached over HTTP under the base address in SERVER. An
 * Account holds a username and password; checkCredentials looks the user up and then logs in, and
 * a successful login stores the uid that downloadFile, uploadFile, getUserInfo and sendDeleteEmail
 * put in their requests, so it must run before them. Methods returning int give the HTTP status,
 * or -1 when an exception is caught. createAccount and checkCredentials report problems through
 * the String constants below.
 */
package com.ralravik.account;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;

public class Account{
	/**
	 * Result markers returned by checkCredentials and createAccount. checkCredentials hands back
	 * these same constant objects, which lets createAccount match them by reference.
	 */
	public static final String VERIFY_ERROR = "verifyError";
	public static final String GENERIC_ERROR = "error";
	public static final String USERNAME_EXISTS_ERROR = "usernameError";
	public static final String EMAIL_EXISTS_ERROR = "emailError";
	// Base address of the account server
	private static final String SERVER = System.getProperty("account.server", "https://accounts.example");

	/**
	 * Set only inside login when the server answers 200, and stays null until then.
	 */
	private String uid;
	private String username;
	private String password;
	
	/**
	 * Only stores the credentials; no request is made until a method is called.
	 */
	public Account(String username, String password){
		this.username = username;
		this.password = password;
	}

	public int downloadFile(String fileName, File where){
		try{
			// Only the file name is URL-encoded; uid goes into the query as it stands.
			URL url = new URL(SERVER+"/account/download.php?uid="+uid+"&fileName="+URLEncoder.encode(fileName, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK){
				return responseCode;
			}
			// Files.copy with no copy options throws if the target exists, so an old file is
			// removed first. On a non-200 answer the method returns earlier and leaves any
			// existing file alone.
			if (where.exists()) where.delete();
			try (InputStream in = connection.getInputStream()){
				Files.copy(in, where.toPath());
			}
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	public int uploadFile(File file){
		try{
			String link = SERVER+"/account/upload.php";
			String charset = "UTF-8";
			// The boundary is the current time in milliseconds as hex, so a body containing that
			// exact text would break the multipart framing.
			String boundary = Long.toHexString(System.currentTimeMillis());
			String CRLF = "\r\n";
			URLConnection urlC = new URL(link).openConnection();
			urlC.setDoOutput(true);
			urlC.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream output = urlC.getOutputStream();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
			// uid
			writer.append("--"+boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"uid\"").append(CRLF);
			writer.append("Content-Type: text/plain; charset="+charset).append(CRLF).append(CRLF);
			// The first part carries the uid, which stays null unless login has succeeded.
			writer.append(this.uid).append(CRLF);
			writer.flush();
			// upfile
			writer.append("--"+boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"upFile\"; filename=\""+file.getName()+"\"").append(CRLF);
			String contentType = URLConnection.guessContentTypeFromName(file.getName());
			writer.append("Content-Type: " + (contentType == null ? "application/octet-stream" : contentType)).append(CRLF);
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			// The flush pushes the part headers and the blank line to the stream before the raw
			// file bytes are written straight to output, bypassing the writer; without it the
			// headers could land after the data.
			writer.append(CRLF).flush();
			Files.copy(file.toPath(), output);
			writer.flush();
			writer.append(CRLF).flush();
			// The closing boundary ends with an extra "--". Closing the writer also closes the
			// request stream, and getResponseCode then waits for the server's answer.
			writer.append("--"+boundary+"--").append(CRLF).flush();
			writer.close();
			// Return the response
			HttpURLConnection httpConn = (HttpURLConnection) urlC;
			int responseCode = httpConn.getResponseCode();
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	public JSONObject getUserInfo(){
		try {
			URL url = new URL(SERVER+"/account/user_data.php?method=userData&param="+this.uid);
			URLConnection yc = url.openConnection();
			try (BufferedReader br = new BufferedReader(
			new InputStreamReader(yc.getInputStream()))) {
				String input;
				// Only the first line of the body is parsed. An empty body makes readLine return
				// null, and the resulting exception is caught, so the method returns null.
				input = br.readLine();
				// An empty JSON object from the server is reported as null, the same as a failure.
				if (input.equals("{}")) return null;
				return new JSONObject(input);
			}
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public JSONObject getProfileInfo(String searchUser){
		try {
			URL url = new URL(SERVER+"/account/user_data.php?method=profileData&param="+URLEncoder.encode(searchUser, "UTF-8"));
			URLConnection yc = url.openConnection();
			try (BufferedReader br = new BufferedReader(
			new InputStreamReader(yc.getInputStream()))) {
				String input;
				input = br.readLine();
				// Unlike getUserInfo, an answer of "{}" is not mapped to null and comes back as an
				// empty JSONObject.
				return new JSONObject(input);
			}
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public int sendDeleteEmail(){
		try {
			URL url = new URL(SERVER+"/account/delete.php?uid="+this.uid);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			int responseCode = connection.getResponseCode();
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	public int verifyDeleteToken(String token){
		try {
			URL url = new URL(SERVER+"/account/delete.php?token="+URLEncoder.encode(token, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			int responseCode = connection.getResponseCode();
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	public int sendPasswordEmail(){
		try{
			URL url = new URL(SERVER+"/account/forgot/password.php?user="+URLEncoder.encode(username, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			int responseCode = connection.getResponseCode();
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	private int verifyPasswordToken(String token){
		try{
			URL url = new URL(SERVER+"/account/forgot/password.php?token="+URLEncoder.encode(token, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			int responseCode = connection.getResponseCode();
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	public int changePassword(String newPw, String token){
		// The token is checked first, but only a 403 stops here. Any other status, including -1
		// from a failed check, goes on to the POST, and the method then returns the POST status.
		int responseCode = verifyPasswordToken(token);
		if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) return responseCode;
		try {
			URL url = new URL(SERVER+"/account/forgot/password.php");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			try{
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
				writer.write(String.format("username=%s&p1=%s&token=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(newPw, "UTF-8"), URLEncoder.encode(token, "UTF-8")));
				writer.close();
				responseCode = connection.getResponseCode();
			} catch (IOException ex){
				ex.printStackTrace();
				return -1;
			}
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}

	public String createAccount(String email){
		String credentials = checkCredentials();
		// Besides the two markers, checkCredentials returns text shaped like
		// "user:true;password:false".
		if (credentials == GENERIC_ERROR || credentials == VERIFY_ERROR) return credentials;
		// Worked example: "user:true;password:false" split on ";" gives "user:true", and split on
		// ":" gives "true", so userExists is true.
		boolean userExists = Boolean.valueOf(credentials.split(";")[0].split(":")[1]);
		if (userExists) return USERNAME_EXISTS_ERROR;
		try {	
			URL url1 = new URL(SERVER+"/account/user_data.php?method=email&param="+URLEncoder.encode(email, "UTF-8"));
			URLConnection yc1 = url1.openConnection();
			try (BufferedReader br1 = new BufferedReader(new InputStreamReader(yc1.getInputStream()))) {
				String inputLine1 = br1.readLine();
				// The server line has the form key="value". For key="true", the text after "=" is
				// "\"true\"", and dropping its first and last characters leaves true.
				String emailExists = inputLine1.split("=")[1].substring(1, inputLine1.split("=")[1].length()-1);
				if (emailExists.equals("true")) return EMAIL_EXISTS_ERROR;
			} catch (IOException ex1){
				return GENERIC_ERROR;
			}
			try {
				URL url = new URL(SERVER+"/account/create_account.php");
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				try{
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
					writer.write(String.format("username=%s&email=%s&password=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(password, "UTF-8")));
					writer.close();
					int responseCode = connection.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) return GENERIC_ERROR;
				} catch (IOException ex){
					return GENERIC_ERROR;
				}
			} catch (Exception e){
				e.printStackTrace();
				return GENERIC_ERROR;
			}
		} catch (Exception ex){
			return GENERIC_ERROR;
		}
		// null means success: the name and email were both free and the create request returned
		// 200.
		return null;
	}

	public int verifyCode(int code){
		try {
			URL url = new URL(SERVER+"/account/verify.php");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			try{
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
				// The numeric code is written with %s, so it is sent as plain decimal digits and
				// needs no encoding.
				writer.write(String.format("inputCode=%s&user=%s", code, URLEncoder.encode(this.username, "UTF-8")));
				writer.close();
				int responseCode = connection.getResponseCode();
				return responseCode;
			} catch (IOException ex){
				ex.printStackTrace();
				return -1;
			}
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	 public void sendVerificationCode(){
		try{
			URL url = new URL(SERVER+"/account/verify.php?user="+URLEncoder.encode(this.username, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Asking for the response code is what actually sends the request; the status itself
			// is ignored.
			connection.getResponseCode();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public String checkCredentials(){
		try {	
			URL url1 = new URL(SERVER+"/account/user_data.php?method=user&param="+URLEncoder.encode(this.username, "UTF-8"));
			// The password lookup sends username and password in one param, joined by a literal
			// "+" between the encoded parts.
			URL url2 = new URL(SERVER+"/account/user_data.php?method=password&param="+URLEncoder.encode(this.username, "UTF-8")+"+"+URLEncoder.encode(this.password, "UTF-8"));
			URLConnection yc1 = url1.openConnection();
			URLConnection yc2 = url2.openConnection();
			try (BufferedReader br1 = new BufferedReader(new InputStreamReader(yc1.getInputStream()));
			BufferedReader br2 = new BufferedReader(new InputStreamReader(yc2.getInputStream()))) {
				String inputLine1 = br1.readLine();
				String inputLine2 = br2.readLine();
				// Each response has the form key="value"; take the text between the quotes
				String userExists = inputLine1.split("=")[1].substring(1, inputLine1.split("=")[1].length()-1);
				String passwordCorrect = inputLine2.split("=")[1].substring(1, inputLine2.split("=")[1].length()-1);
				// Login runs whatever the two lookups said. This is the only place uid gets
				// filled, through login.
				int responseCode = login(this.username, this.password);
				// A 400 from login is reported as VERIFY_ERROR. Any other login status falls
				// through to the lookup summary, so a failed login with no 400 still returns
				// "user:...;password:...".
				if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) return VERIFY_ERROR;
				return String.format("user:%s;password:%s", userExists, passwordCorrect);
			} catch (IOException ex){
				return GENERIC_ERROR;
			}
		} catch (Exception e){
			return GENERIC_ERROR;
		}
	}

	private int login(String loginUsername, String loginPassword){
		try {
			URL url = new URL(SERVER+"/account/account.php");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// try-with-resources closes the writer, which finishes the request body before
			// getResponseCode is read.
			try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()))){
				writer.write(String.format("username=%s&password=%s", URLEncoder.encode(loginUsername, "UTF-8"), URLEncoder.encode(loginPassword, "UTF-8")));
			}
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK){
				try (BufferedReader br = new BufferedReader(
				new InputStreamReader(connection.getInputStream()))) {
					String input;
					// The uid is on the second line of the response
					br.readLine();
					input = br.readLine();
					// Worked example: a second line "id: 42 - name" splits on ":" to " 42 - name",
					// then on "-" to " 42 ", and trims to "42". A missing second line throws an
					// exception that is caught below, and the method returns -1.
					this.uid = input.split(":")[1].split("-")[0].trim();
				} catch (IOException e){
					return -1;
				}
			}
			return responseCode;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}
}
