/*
 * Persists a model object as Java-serialized bytes, Base64-encoded and stored under the entry
 * "obj" in a private SharedPreferences file named by the caller's key. Every subclass inherits
 * saving and loading, so every non-transient field it reaches must be Serializable.
 */
package com.ralrotia.eggplant.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralrotia.commonutils.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PrefsModel implements Serializable {

    /**
     * Returns a new instance read from the file and leaves this object unchanged. When the entry
     * is missing or the bytes do not deserialize, the exception is logged and null is returned.
     * Callers cast the result to their own subclass.
     */
    public PrefsModel loadFromPrefs(Context context, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(key,
                Context.MODE_PRIVATE);

        String base64 = sharedPreferences.getString("obj", "");

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(base64.getBytes(), Base64.DEFAULT));
        PrefsModel model = null;
        ObjectInputStream objectInputStream;
        try {
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            model = (PrefsModel) objectInputStream.readObject();
        } catch (Exception e) {
            Logger.error("ModelAdapter_read_Error", this.getClass().getSimpleName() + "Exception ：" + e.toString());
        }

        return model;
    }

    /**
     * Uses the fully qualified class name as the file name, so each model class gets one default
     * slot, and loading it back needs that same name as the key.
     */
    public void save(Context context) {
        saveToPrefs(context, getClass().getName());
    }

    public void saveToPrefs(Context context, String key) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(key,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        ObjectOutputStream objectOutputStream;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(this);
            String objectCache = new String(Base64.encode(outputStream.toByteArray(), Base64.DEFAULT));
            editor.putString("obj", objectCache);
            // commit writes synchronously and blocks the calling thread until the data is stored.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
