package com.BrariLin.account;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BrariLin.TestServer;
import com.BrariLin.assist.Module;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/** Helper of the account tests (not a test): fresh accounts and the app's local login records. */
class Accounts {
    static final Random RANDOM = new Random();

    /** A fresh account number (8 digits) that no test used yet. */
    static String newUser() {
        return String.valueOf(10000000 + RANDOM.nextInt(90000000));
    }

    /** A new account in the server's store. */
    static String register(String password) {
        String user = newUser();
        TestServer.register(user, password);
        return user;
    }

    static File loginFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "login.txt");
    }

    /** Writes files/login.txt as Login does after a login. */
    static void writeLogin(String user, String password) throws IOException {
        try (FileWriter writer = new FileWriter(loginFile())) {
            writer.write(Module.bytes(user + "|" + password));
        }
    }

    static String readLogin() throws IOException {
        return new String(Files.readAllBytes(loginFile().toPath()));
    }

    /** The app's sql.db with its user table, as Module.show makes it. */
    static SQLiteDatabase db() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("sql.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY, user TEXT, name TEXT, head TEXT, password TEXT)");
        return db;
    }

    /** A saved-account row as UserLoader writes it after a login. */
    static void save(String user, String password) {
        try (SQLiteDatabase db = db()) {
            db.execSQL("DELETE FROM user WHERE user=?", new Object[]{user});
            db.execSQL("INSERT INTO user (user,name,head,password) VALUES (?,?,?,?)", new Object[]{user, user, "", password});
        }
    }

    /** The saved password of the account, or null when no row is saved. */
    static String saved(String user) {
        try (SQLiteDatabase db = db(); Cursor cursor = db.rawQuery("SELECT password FROM user WHERE user=?", new String[]{user})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
