/*
 * Runs Account end to end against an in-memory AccountServer, started once on a free port whose
 * address is put in the account.server system property. Codes and tokens are read back from the
 * server's MAILS map, so each test follows a user's order: create the account, ask for the mail,
 * then send back what it held. Server state is static and shared by all tests, so each test
 * registers its own distinct names and addresses.
 */
package com.ralravik.account;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import accountserver.AccountServer;

class AccountTest{
	@BeforeAll
	static void startServer() throws IOException{
		// Port 0 lets the system choose a free port, and the port actually bound is read back from
		// the server's address.
		int port = AccountServer.start(0).getAddress().getPort();
		System.setProperty("account.server", "http://localhost:" + port);
	}

	/**
	 * Returns the last space-separated word of the latest mail to the address; for example,
	 * "verification code 123456" gives "123456". It throws NullPointerException if nothing has
	 * been mailed there yet.
	 */
	private static String mailed(String address){
		String mail = AccountServer.MAILS.get(address);
		return mail.substring(mail.lastIndexOf(' ') + 1);
	}

	/**
	 * Takes a new user through creation, the mailed verification and a successful credential
	 * check, so the returned Account can be used at once. A null from createAccount means success.
	 */
	private static Account registered(String name){
		Account account = new Account(name, "pw");
		assertNull(account.createAccount(name + "@example.com"));
		account.sendVerificationCode();
		assertEquals(200, account.verifyCode(Integer.parseInt(mailed(name + "@example.com"))));
		assertEquals("user:true;password:true", account.checkCredentials());
		return account;
	}

	@Test
	void registerRefusesTakenNameAndAddress(){
		assertNull(new Account("reg", "pw").createAccount("reg@example.com"));
		assertEquals(Account.USERNAME_EXISTS_ERROR, new Account("reg", "other").createAccount("new@example.com"));
		assertEquals(Account.EMAIL_EXISTS_ERROR, new Account("reg2", "pw").createAccount("reg@example.com"));
		// Both the name and the address are already taken here, and the expected answer is
		// VERIFY_ERROR, not either of the two exists errors.
		assertEquals(Account.VERIFY_ERROR, new Account("reg", "pw").createAccount("reg@example.com"));
		assertEquals(Account.GENERIC_ERROR, new Account("reg3", "pw").createAccount("no address"));
	}

	@Test
	void verifyTakesOnlyTheMailedCode(){
		Account account = new Account("ver", "pw");
		account.createAccount("ver@example.com");
		// An account that exists but is not yet verified makes checkCredentials answer
		// VERIFY_ERROR.
		assertEquals(Account.VERIFY_ERROR, account.checkCredentials());
		account.sendVerificationCode();
		int code = Integer.parseInt(mailed("ver@example.com"));
		// The code is always at least 100000, so code + 1 never equals it and must be refused with
		// 403.
		assertEquals(403, account.verifyCode(code + 1));
		assertEquals(200, account.verifyCode(code));
	}

	@Test
	void logInChecksUserAndPassword(){
		assertEquals("user:true;password:true", registered("log").checkCredentials());
		assertEquals("user:true;password:false", new Account("log", "wrong").checkCredentials());
		assertEquals("user:false;password:false", new Account("nobody", "pw").checkCredentials());
	}

	@Test
	void ownDataAndAnotherProfile(){
		Account account = registered("own");
		registered("other");
		JSONObject info = account.getUserInfo();
		assertEquals("own", info.getString("username"));
		assertEquals("own@example.com", info.getString("email"));
		JSONObject profile = account.getProfileInfo("other");
		assertEquals("other", profile.getString("username"));
		assertFalse(profile.has("password"));
	}

	@Test
	void uploadThenDownloadGivesSameBytes(@TempDir Path dir) throws IOException{
		Account account = registered("files");
		File file = dir.resolve("data.bin").toFile();
		// The bytes include CR, LF, dashes, a zero and 0xff, so the round trip checks line breaks,
		// boundary-like text and non-ASCII bytes.
		byte[] bytes = {0, 13, 10, 45, 45, (byte)0xff, 65};
		Files.write(file.toPath(), bytes);
		assertEquals(200, account.uploadFile(file));
		File copy = dir.resolve("copy.bin").toFile();
		assertEquals(200, account.downloadFile("data.bin", copy));
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		// Asking for a file name that was never uploaded gives 404.
		assertEquals(404, account.downloadFile("never.bin", copy));
	}

	@Test
	void passwordResetNeedsTheMailedToken(){
		Account account = registered("reset");
		assertEquals(200, account.sendPasswordEmail());
		assertEquals(403, account.changePassword("new", "wrong"));
		assertEquals(200, account.changePassword("new", mailed("reset@example.com")));
		assertEquals("user:true;password:true", new Account("reset", "new").checkCredentials());
		// This older Account object still holds the old password, so only the password part of the
		// check fails now.
		assertEquals("user:true;password:false", account.checkCredentials());
	}

	@Test
	void deleteNeedsTheMailedToken(){
		Account account = registered("del");
		assertEquals(200, account.sendDeleteEmail());
		assertEquals(403, account.verifyDeleteToken("wrong"));
		assertEquals(200, account.verifyDeleteToken(mailed("del@example.com")));
		// After deletion the name is gone, so both the user part and the password part report
		// false.
		assertEquals("user:false;password:false", account.checkCredentials());
	}
}
