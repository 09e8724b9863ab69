/*
 * Stores collections as Base64 text of Java-serialized bytes in a private SharedPreferences file.
 * putCollection serializes the collection and saves it with putString, and getCollection reverses
 * those steps, returning null when the key is missing or blank. getInstance builds a new store on
 * each call, and each store keeps one editor.
 */
package com.tb.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

public class PrefsStore {

    /**
     * 最近使用的表情存储的SharedPreferences名称
     **/
    public static final String PREFERENCE_NAME = "recentFace";
    private SharedPreferences.Editor editor;
    //SharedPreferences保存最近使用的表情
    private SharedPreferences prefs;

    private PrefsStore(Context context) {
        // The file name is the same constant that FaceFragment uses as its key.
        prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static PrefsStore getInstance(Context context) {
        return new PrefsStore(context);
    }

    public PrefsStore putString(String key, String value) {
        // apply commits in the background and returns at once; returning this allows calls to be
        // chained.
        editor.putString(key, value).apply();
        return this;
    }

    public PrefsStore putCollection(String key, Collection collection) throws IOException {
        //序列化
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(arrayOutputStream);
        objectOutputStream.writeObject(collection);
        //list经过序列化，转换为String类型的base64
        String persistString = new String(Base64.encode(arrayOutputStream.toByteArray(), Base64.DEFAULT));
        objectOutputStream.close();
        return putString(key, persistString);
    }

    public String getString(String key) {
        // A missing key yields an empty string, which getCollection treats as absent.
        return prefs.getString(key, "");
    }

    public Collection getCollection(String key) throws IOException, ClassNotFoundException {
        String persistString = getString(key);
        Collection collection = null;
        //还原base64格式
        if (!TextUtils.isEmpty(persistString) && !TextUtils.isEmpty(persistString.trim())) {
            byte[] stringBytes = Base64.decode(persistString.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(stringBytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            // Throws ClassNotFoundException to the caller when the stored class cannot be
            // resolved.
            collection = (Collection) objectInputStream.readObject();
            objectInputStream.close();
        }

        return collection;
    }
}
