/*
 * Builds the signed query string for a data-link request. appKey and udid come from SdkConfig when
 * the object is created, and the constructor fixes the timestamp in seconds, so a reused object
 * keeps that timestamp. toParam joins the fields as key=value pairs, signs that text by Triple DES
 * encryption keyed with the app secret, and appends the method name and the signature.
 */
package com.altemex.audio;

import android.util.Base64;

import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class AudioHttpParam implements Serializable {

    private static final String TAG = "AudioHttpParam";
    private String appKey = SdkConfig.getAppKey();
    private String udid = SdkConfig.getDeviceUdid();
    private String deviceType = "android";
    private String dataType;
    private long timestamp;
    private String dataSourceCode;
    private String id;
    private int resourceType;
    private String encryptMethod;
    private String signature;
    
    public AudioHttpParam(String dataType,String dataSourceCode,String id,int resourceType) {
        super();
        this.dataType = dataType;
        this.dataSourceCode = dataSourceCode;
        this.id = id;
        this.resourceType = resourceType;
        this.timestamp = System.currentTimeMillis()/1000;
        this.encryptMethod = "DES";
    }

    public String toParam(){
        // TreeMap iterates keys in String order, so the pairs always come out as appKey,
        // dataSourceCode, dataType, deviceType, id, resourceType, timestamp, udid; the values go
        // in unencoded.
        TreeMap<String, String> param = new TreeMap<String, String>();
        param.put("appKey", appKey);
        param.put("udid", udid);
        param.put("deviceType", deviceType);
        param.put("dataType", dataType);
        param.put("dataSourceCode", dataSourceCode);
        param.put("id", id);
        param.put("resourceType", String.valueOf(resourceType));
        param.put("timestamp", String.valueOf(timestamp));
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for(String key:param.keySet()){
            if(!isFirst){
                builder.append("&");
            }
            isFirst = false;
            builder.append(key);
            builder.append("=");
            builder.append(param.get(key));
        }
        SdkLogMgr.d(TAG, "param:"+builder.toString());
        // Only the sorted pairs are signed; encryptMethod and signature are appended afterwards
        // and are not part of the signed text.
        signature = encryptThreeDESECB(builder.toString(),SdkConfig.getAppSecret());
        builder.append("&encryptMethod=" + encryptMethod);
        builder.append("&signature=" + signature);
        return builder.toString();
    }
    
    /**
     * Returns null when either argument is null and an empty string on any exception, such as a
     * key under 24 bytes. Padding fills whole 8-byte blocks: a 20-byte input gives 24 bytes, or 32
     * Base64 characters.
     */
    public static String encryptThreeDESECB(String src, String key) {
        if(src == null || key == null){
            return null;
        }
        try {
            SdkLogMgr.d(TAG, "encryptThreeDESECB src:"+src);
            DESedeKeySpec spec = new DESedeKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
            SecretKey deskey = keyfactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            byte[] encrypted = cipher.doFinal(src.getBytes("UTF-8"));
            String base64 = Base64.encodeToString(encrypted, Base64.NO_WRAP).replaceAll("\r", "").replaceAll("\n", ""); 
            SdkLogMgr.d(TAG, "encryptThreeDESECB result:"+base64);
            // Base64 can contain '+', '/' and '=', so the result is URL-encoded to sit in a query
            // string.
            String urlEncoded = URLEncoder.encode(base64, "utf-8");
            SdkLogMgr.d(TAG, "encryptThreeDESECB result2:"+urlEncoded);
            return urlEncoded;
        } catch (Exception e) {
            return "";
        }
    }
}
