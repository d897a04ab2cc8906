package com.ralravik.account;

import java.io.File;
import java.util.Scanner;

// Registers a user on the server named by the system property account.server, verifies it
// with the mailed code, logs in, reads its data, then uploads a file and downloads it again.
public class Example{
	public static void main(String[] args){
		if (args.length != 4){
			System.out.println("usage: Example <username> <password> <email> <file>");
			return;
		}
		Account account = new Account(args[0], args[1]);
		File file = new File(args[3]);
		System.out.println("createAccount: " + account.createAccount(args[2]));
		account.sendVerificationCode();
		System.out.print("code mailed to " + args[2] + ": ");
		int code = new Scanner(System.in).nextInt();
		System.out.println("verifyCode: " + account.verifyCode(code));
		System.out.println("checkCredentials: " + account.checkCredentials());
		System.out.println("getUserInfo: " + account.getUserInfo());
		System.out.println("getProfileInfo: " + account.getProfileInfo(args[0]));
		System.out.println("uploadFile: " + account.uploadFile(file));
		File copy = new File(file.getAbsoluteFile().getParentFile(), "downloaded-" + file.getName());
		System.out.println("downloadFile: " + account.downloadFile(file.getName(), copy) + " into " + copy);
	}
}
