/*
 * Downloads files over HTTP into the app's private "file" folder, unpacks and packs ZIP archives,
 * deletes file trees and computes MD5 hex digests. downloadFile uses getCall to build the request,
 * then getFilePath and createFile to pick the destination. unzip writes each entry under
 * getFilePath(context, "unzip") through makeFile, which rejects entries that resolve outside that
 * folder. Most failures are logged or printed and returned as null or false rather than thrown, so
 * callers must check return values.
 */
package app.storage

import android.content.Context
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Enumeration
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * @Notes:
 * 文件存储的方法
 */
//获取网络请求
fun getCall(url: String): Call {
    // Builds a new client for every call and adds a language header from the default locale, such
    // as "en", next to fixed apiVersion and platform headers. The returned Call has not been
    // executed yet.
    val client = OkHttpClient.Builder().build()
    val builder = Request.Builder()
        .url(url)
        .get()
    val locale = Locale.getDefault()
    return client.newCall(
        builder
            .addHeader("language", locale.language)
            .addHeader("apiVersion", "1")
            .addHeader("platform", "Android")
            .build()
    )
}

/**
 * 获取应用文件的路径
 */
fun getFilePath(context: Context, fileName: String): String? {
    val filesDir = context.filesDir ?: return null
    return filesDir.absolutePath + File.separator + "file" + File.separator + fileName
}

/**
 * Returns a File handle for the path but does not create the file itself. Only missing parent
 * folders are made, and the file appears when something first writes to it. A null or empty path,
 * a path ending in a separator, or a path with no parent gives null.
 */
fun createFile(path: String?): File?{
    if (path.isNullOrEmpty()) {
        return null;
    }

    val file = File(path);
    if (file.exists()) {
        return file;
    }

    if (path.endsWith(File.separator)) {
        Log.d(FILE_UTIL_LOG_TAG, "createFile error: this is a directory");
        return null;
    }
    val parentFile = file.parentFile;
    if (parentFile == null) {
        Log.d(FILE_UTIL_LOG_TAG, "createFile error: parent file is null");
        return null;
    }

    // create missing parent directories
    if (!parentFile.isDirectory || !parentFile.exists()) {
        parentFile.mkdirs();
    }
    return file;
}

/**
 * Deletes depth-first, removing children before their folder, because a folder must be empty
 * before it can be deleted. A null listing is treated like an empty folder, and failed deletes are
 * ignored.
 */
fun deleteRecursively(fileOrDirectory: File?) {
    if (fileOrDirectory == null || !fileOrDirectory.exists()) {
        return
    }
    if (fileOrDirectory.isFile) {
        fileOrDirectory.delete()
    } else if (fileOrDirectory.isDirectory) {
        val files = fileOrDirectory.listFiles()
        if (files == null || files.isEmpty()) { // the directory is empty
            fileOrDirectory.delete()
        } else {
            for (ioFile in files) {
                deleteRecursively(ioFile)
            }
            fileOrDirectory.delete()
        }
    }
}

/**
 * 下载文件
 * @param url 文件地址
 * @param fileName 文件名称
 * @return 成功是文件，失败是null
 */
fun downloadFile(url: String?, context: Context?, fileName: String?): File? {
    // Runs the request synchronously, so it blocks the calling thread, and reads the whole body
    // into memory before writing it. Any failure, including a non-success status, leaves the
    // result null.
    var file: File? = null
    if (url.isNullOrEmpty() || context == null || fileName.isNullOrEmpty()) {
        return file
    }
    try {
        val result = getCall(url).execute();
        if (result.isSuccessful && result.body != null) {
            val filePath = getFilePath(context, fileName)
            if (filePath != null) {
                val fileResult = createFile(filePath);
                FileOutputStream(fileResult).use { fileOutputStream ->
                    val bytes: ByteArray = result.body!!.bytes();
                    fileOutputStream.write(bytes);
                    fileOutputStream.flush();
                }
                file = fileResult;
            }
        }
        result.close()
    } catch (e: Exception) {
        e.printStackTrace();
    }
    return file
}




private const val FILE_UTIL_LOG_TAG = "FileUtil"

/**
 * 计算文件的MD5值
 * @return 32位十六进制字符串
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun File.md5(): String {
    // Streams the file through the digest in 8 KB chunks, so large files never have to fit in
    // memory.
    val md5 = MessageDigest.getInstance("MD5")
    val dataBytes = ByteArray(8192)

    FileInputStream(this).use { fis ->
        var read = fis.read(dataBytes)
        while (read != -1) {
            md5.update(dataBytes, 0, read)
            read = fis.read(dataBytes)
        }
    }

    val mdBytes = md5.digest()

    // BigInteger drops leading zeros, so a digest that starts with 0x0a gives only 31 hex digits.
    // Padding to 32 with '0' restores the fixed width.
    val fileMd5 = BigInteger(1, mdBytes).toString(16)
    return String.format("%32s", fileMd5).replace(' ', '0')
}

/**
 * 将字符串MD5加密为十六进制字符串
 */
@Throws(NoSuchAlgorithmException::class)
fun md5Hex (str: String) : String {
    // Hashes the UTF-8 bytes of str and hex-encodes them with toHex, which gives 32 lowercase
    // digits.
    val bytes = MessageDigest
        .getInstance("MD5")
        .digest(str.toByteArray())

    println( "result${bytes.size}")
    return toHex(bytes)
}


fun toHex(byteArray: ByteArray): String {
    return with(StringBuilder()) {
        for (byte in byteArray) {
            val encoded = byte.toInt();
            // Masking with 0xff turns a negative byte into 0..255, so -1 becomes "ff" rather than
            // "ffffffff". Single digits such as 5 are padded to "05" below.
            val hexString: String =
                if (encoded < 0) Integer.toHexString(encoded and 0xff) else Integer.toHexString(
                    encoded
                )
            if (hexString.length == 1) {
                append("0")
                append(hexString)
            } else {
                append(hexString)
            }
        }
        this.toString()
    }
}

/**
 * 解压到默认文件夹下
 * @param file 文件
 * @return 成功是true
 */
fun unzip(file: File?, context: Context): Boolean {
    if (file == null) {
        return false
    }
    var result = false;
    // Every archive unpacks into the same filesDir/file/unzip folder, so an entry with an existing
    // name overwrites the earlier file.
    val output = getFilePath(context, "unzip")
    output?.let { itOutput ->
        try {
            val zipFile = ZipFile(file)
            val entries: Enumeration<*> = zipFile.entries()
            val buffer = 1024 * 256
            val readBuffer = ByteArray(buffer)
            var count: Int
            var bos: BufferedOutputStream
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement() as ZipEntry
                if (entry.isDirectory) {
                    // 目录条目：创建解压根目录
                    File(String(itOutput.toByteArray(StandardCharsets.UTF_8), StandardCharsets.UTF_8)).mkdir()
                    continue
                }
                val name = entry.name
                // makeFile throws IOException for an entry such as "../x" that resolves outside
                // the output folder. The catch below then deletes the archive and returns false,
                // and files already extracted stay in place.
                val file = makeFile(itOutput, name)
                val fos = FileOutputStream(file)
                bos = BufferedOutputStream(fos)
                val bis = BufferedInputStream(zipFile.getInputStream(entry))
                while (bis.read(readBuffer, 0, 1024).also { count = it } != -1) {
                    bos.write(readBuffer, 0, count)
                }
                bis.close()
                bos.close()
            }
            zipFile.close()
            // The archive is removed once all entries are written, so a successful unzip consumes
            // its input.
            deleteQuietly(file); //删除压缩包
            result = true
        } catch (e: IOException) { //解压失败要删除已经下载的文件
            deleteQuietly(file)
            e.printStackTrace()
        }
    }
    return result
}

private fun deleteQuietly(file: File?) {
    try { //删除文件
        deleteRecursively(file)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Splits the entry name on "/" and nests Files under path, so "a/b/c.txt" gives path/a/b/c.txt
 * after creating path/a/b. The canonical check compares fully resolved paths, so ".." segments or
 * symlinks cannot lead out of path.
 */
private fun makeFile(path: String, fileName: String): File {
    var fileName = fileName
    val names: Array<String> = fileName.split("/".toRegex()).toTypedArray()
    var file = File(path)
    // A root-level entry has one name and no folders, and lands straight under the unzip root.
    if (names.isNotEmpty()) {
        for (i in 0 until names.size - 1) {
            fileName = names[i]
            try {
                fileName = String(fileName.toByteArray(StandardCharsets.UTF_8), StandardCharsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            file = File(file, fileName)
        }
        fileName = names[names.size - 1]
        try {
            fileName = String(fileName.toByteArray(StandardCharsets.UTF_8), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val target = File(file, fileName)
        val basePath = File(path).canonicalPath
        if (!target.canonicalPath.startsWith(basePath + File.separator)) {
            throw IOException("Zip entry is outside of the target dir: $fileName")
        }
        if (!file.exists()) {
            file.mkdirs()
        }
        return target
    }
    return file
}

/**
 * 压缩文件或文件夹
 * @param fileOrDirectory 要压缩文件或文件夹
 * @param outFile 压缩后的目标文件
 */
fun zip(fileOrDirectory: File, outFile: File) {
    var zos: ZipOutputStream? = null
    try {
        zos = ZipOutputStream(FileOutputStream(outFile))
        // A single file is stored under its own name. For a folder only its contents are added, so
        // zipping folder d that holds sub/x.txt gives the entry "sub/x.txt" with no "d/" prefix.
        // Errors are printed, and a partly written outFile stays on disk.
        if (fileOrDirectory.isFile) {
            addToZip(zos, fileOrDirectory, "")
        } else {
            val files = fileOrDirectory.listFiles()
            if (files != null) {
                for (file in files) {
                    addToZip(zos, file, "")
                }
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            zos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

/**
 * Recurses through folders and adds each folder name plus "/" to parentPath. Only files produce
 * entries, so empty folders are not stored. An IOException on one file is printed, and the sibling
 * files are still added.
 */
private fun addToZip(zos: ZipOutputStream, file: File, parentPath: String) {
    try {
        if (file.isDirectory) {
            val files = file.listFiles() ?: return
            for (f in files) {
                addToZip(zos, f, "$parentPath${file.name}/")
            }
        } else {
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(4 * 1024)
                zos.putNextEntry(ZipEntry(parentPath + file.name))
                var length = fis.read(buffer)
                while (length != -1) {
                    zos.write(buffer, 0, length)
                    length = fis.read(buffer)
                }
                zos.closeEntry()
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
