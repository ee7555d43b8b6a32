package com.tapsdk.moment.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.tapsdk.moment.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePicker {
    /**
     * Scheme prefix of the addresses made by generatePath; generateWebResponse requires it in a
     * URL before treating the URL's authority as an id.
     */
    private final String PREFIX_RESOURCE = "moment://";

    private static final String TAG = "FilePicker";
    /**
     * Result of parseData; stays null if the constructor's string is not valid JSON, since that
     * exception is only printed.
     */
    private JSONObject data;

    /**
     * Maps each generated id to the local path it was made from. It is created lazily by checkNull
     * and filled only by generateId, so getFileData and generateWebResponse can resolve only paths
     * seen by parseData.
     */
    private HashMap<String, String> pathMaps;

    public FilePicker(String originData) {
        try {
            parseData(new JSONObject(originData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getData() {
        return data;
    }

    private void parseData(JSONObject jsonObject){
        if(jsonObject == null){
            return ;
        }

        try {
            // A fresh object on each parse; if a later key throws, the keys written before the
            // failure remain and the rest are absent.
            data = new JSONObject();

            if(jsonObject.opt("image_paths") != null){
                JSONArray imagePaths = jsonObject.getJSONArray("image_paths");

                JSONArray imageArray = new JSONArray();

                for(int i =0; i< imagePaths.length();i++){
                    String path = imagePaths.getString(i);
                    JSONObject fileJson = new JSONObject();
                    String id = generateId(path);
                    fileJson.put("name", getFileName(path));
                    fileJson.put("id", id);
                    fileJson.put("type", getMimeTypeByPath(path));
                    fileJson.put("path", generatePath(id));
                    fileJson.put("size", getFileSize(path));
                    imageArray.put(fileJson);
                }
                data.put("images", imageArray);
            }

            // Same per-file description as for images, stored under "videos".
            if(jsonObject.opt("video_paths") != null) {
                JSONArray videoPaths = jsonObject.getJSONArray("video_paths");

                JSONArray videoArray = new JSONArray();
                for (int i = 0; i < videoPaths.length(); i++) {
                    String path = videoPaths.getString(i);
                    JSONObject fileJson = new JSONObject();
                    String id = generateId(path);
                    fileJson.put("name", getFileName(path));
                    fileJson.put("id", id);
                    fileJson.put("type", getMimeTypeByPath(path));
                    fileJson.put("path", generatePath(id));
                    fileJson.put("size", getFileSize(path));
                    videoArray.put(fileJson);
                }
                data.put("videos", videoArray);
            }

            if(jsonObject.opt("title") != null){
                data.put("title", Utils.encodeToBase64(jsonObject.getString("title")));
            }

            if(jsonObject.opt("desc") != null){
                data.put("desc", Utils.encodeToBase64(jsonObject.getString("desc")));
            }

            if(jsonObject.opt("content") != null){
                data.put("content", Utils.encodeToBase64(jsonObject.getString("content")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for an empty path, a missing file or any error, so a size of 0 does not tell an
     * empty file from an unreadable one.
     */
    private long getFileSize(String path) {
        if(path == null || path.length()==0){
            return 0;
        }

        checkNull();

        File file = new File(path);

        try {
            if (!file.exists()) {
                return 0;
            }
            return file.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The id is a random UUID with its dashes removed and upper-cased, giving 32 hex characters;
     * the map check keeps an existing entry rather than overwriting it if an id ever repeats.
     */
    private String generateId(String path){
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        checkNull();
        if(pathMaps.get(id) == null){
            pathMaps.put(id, path);
        }
        return id;
    }

    /**
     * A null or empty id returns null without looking in the map.
     */
    private String getPathById(String id){
        checkNull();
        if(id != null && id.length() > 0){
            return pathMaps.get(id);
        }
        return null;
    }

    /**
     * Returns up to limit bytes starting at offset, Base64 encoded on one line, or null for an
     * unknown id.
     */
    public String getFileData(String id, int offset, int limit){
        checkNull();

        String path = getPathById(id);

        if(path == null || path.length()==0){
            return null;
        }

        File file = new File(path);
        long fileSize = file.length();

        // Clamps the read to the end of the file: for a 1000-byte file, offset 800 and limit 500
        // give 200 bytes. An offset past the end makes validLength negative, so the array
        // allocation throws and the catch returns null.
        int validLength = limit;
        if(fileSize < offset+limit){
            validLength = (int) (fileSize - offset);
        }

        try {
            byte[] data = new byte[validLength];
            Log.d("TestEncode", " start time = " + System.currentTimeMillis());
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            bufferedInputStream.skip(offset);
            bufferedInputStream.read(data, 0, validLength);
            bufferedInputStream.close();
            String encodeString = Base64.encodeToString(data, Base64.NO_WRAP);
            Log.d("TestEncode", " end time = " + System.currentTimeMillis());
            Log.d("TestEncode", encodeString);
            return encodeString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily creates pathMaps; the methods that use the map call this first.
     */
    private void checkNull(){
        if(pathMaps == null){
            pathMaps = new HashMap<>();
        }
    }

    /**
     * Resolves each entry with getFileValidPath, logs and drops entries that do not resolve, and
     * keeps the rest in order. Returns null only for a null or empty input, and an empty array
     * when nothing resolves.
     */
    public static JSONArray getFileValidPathArray(String[] array, Context context) {
        if (array == null || array.length == 0) {
            return null;
        }

        List<String> paths = new ArrayList<>();
        for (String path : array) {
            String validPath = getFileValidPath(path, context);
            if (validPath != null && validPath.length() > 0) {
                paths.add(validPath);
            } else {
                Log.e(TAG, "find invalid path = " + path);
            }
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < paths.size(); i++) {
            jsonArray.put(paths.get(i));
        }
        return jsonArray;
    }

    /**
     * A string starting with "/" is taken as a file path. Otherwise the scheme decides: "file"
     * uses the URI path, "content" goes through the content resolver, and any other scheme leaves
     * the empty default and so returns null. Whatever path results must name an existing regular
     * file, not a directory.
     */
    private static String getFileValidPath(String path, Context context) {
        String validPath = "";
        if (path.startsWith("/")) {
            // 这种情况下，是正常的文件地址，无需处理，直接返回
            validPath = path;
        } else {
            // 类似于 content://media/external/images/media/111887 的 Uri，需要进一步识别
            Uri uri = Uri.parse(path);
            if (uri == null || uri.getScheme() == null) {
                return null;
            }

            switch (uri.getScheme()) {
                case "file":
                    validPath = uri.getPath();
                    break;
                case "content":
                    validPath = getFileFromContentUri(uri, context);
                    break;
            }
        }

        if (validPath == null || validPath.length() == 0) {
            return null;
        }

        File file = new File(validPath);
        if (file.exists() && file.isFile()) {
            return validPath;
        } else {
            return null;
        }
    }

    /**
     * Looks the type up by the file name's extension in the JDK file-name map. Empty input gives
     * "", and the map's answer, which is null for an extension it does not know, is returned
     * unchanged.
     */
    public static String getMimeTypeByPath(String path) {
        if(path == null || path.length()==0){
            return "";
        }

        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(new File(path).getName());
    }

    /**
     * Tries three sources in turn: the provider's DATA column, then the URI's own path, then a
     * copy of the stream into the cache dir named by DISPLAY_NAME. A null cursor gives "". When
     * every source fails, the last File built is still returned as an absolute path, and the
     * existence check in getFileValidPath then rejects it.
     */
    private static String getFileFromContentUri(Uri contentUri, Context context) {
        if (contentUri == null) {
            return null;
        }

        File file = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(contentUri, filePathColumn,
                null, null, null);
        if (cursor != null) {
            String filePath = null;
            String fileName = null;
            try {
                // A provider may leave a column out (a FileProvider has no data column) or give no
                // row; what is missing stays null and the sources below are tried.
                int pathIndex = cursor.getColumnIndex(filePathColumn[0]);
                int nameIndex = cursor.getColumnIndex(filePathColumn[1]);
                if (cursor.moveToFirst()) {
                    filePath = pathIndex >= 0 ? cursor.getString(pathIndex) : null;
                    fileName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                }
            } finally {
                cursor.close();
            }

            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }

            if (file == null || !file.exists()) {
                filePath = contentUri.getPath();
                if (filePath != null) {
                    file = new File(filePath);
                }
            }

            // The copy is also tried when the file that was found exists but has length 0.
            if (file == null || !file.exists() || file.length() <= 0
                    || TextUtils.isEmpty(filePath)) {
                filePath = getPathFromInputStreamUri(context, contentUri, fileName);
            }

            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }
        }

        return file != null ? file.getAbsolutePath() : "";
    }

    /**
     * Returns null when the URI has no authority or when opening or copying fails; a stream that
     * was opened is closed in the finally block.
     */
    private static String getPathFromInputStreamUri(Context context, Uri uri, String fileName) {
        InputStream inputStream = null;
        String filePath = null;

        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(context, inputStream, fileName);
                filePath = file.getPath();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName)
            throws IOException {
        File targetFile = null;

        // A null stream returns null, so file.getPath() in the caller throws and its catch leaves
        // the path null.
        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            File cacheDir = context.getCacheDir();
            // Only the last name component is kept, and the canonical check rejects any name that
            // still leaves the cache dir: ".." resolves to the cache dir's parent and throws
            // IOException. A null display name makes new File throw, and the caller's catch turns
            // that into a null path.
            targetFile = new File(cacheDir, new File(fileName).getName());
            String cachePath = cacheDir.getCanonicalPath();
            if (!targetFile.getCanonicalPath().startsWith(cachePath + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // An existing file with the same name is deleted and rewritten, so two copies with one
            // display name share a single cache file.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return targetFile;
    }

    /**
     * Takes the bytes in the platform default charset and encodes them as URL-safe Base64 ('-' and
     * '_' in place of '+' and '/') with no line breaks.
     */
    public String encodeBase64(String data){
        if(data == null){
            return null;
        }
        return Base64.encodeToString(data.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
    }

    public WebResourceResponse generateWebResponse(String url){
        try{
            Uri uri = Uri.parse(url);
            if(uri == null) return null;
            if(!url.contains(PREFIX_RESOURCE)){
                return null;
            }
            String id = uri.getAuthority();
            String validPath = getPathById(id);
            if(validPath == null) return null;

            String mime = getMimeTypeByPath(validPath);
            if(mime == null || !mime.contains("image")){
                return null;
            }
            File file = new File(validPath);

            try {
                return new WebResourceResponse(mime, "UTF-8", new FileInputStream(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private String generatePath(String id){
        return PREFIX_RESOURCE + id;
    }

    /**
     * Decodes the string's UTF-8 bytes with the default charset, then URL-encodes the result as
     * UTF-8; empty input or an encoding error gives "".
     */
    private String encodeString(String str){
        if(str == null || str.length() == 0){
            return "";
        }
        try {
            String valid = new String(str.getBytes(StandardCharsets.UTF_8));
            return URLEncoder.encode(valid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps the text after the last slash, or the whole path when there is no slash, so
     * "/sdcard/a/b.jpg" gives "b.jpg"; the result then goes through Utils.encodeToBase64.
     */
    private String getFileName(String path){
        if(path == null || path.length() == 0){
            return "";
        }
        return Utils.encodeToBase64(path.substring(path.lastIndexOf("/")+1));
    }

}
