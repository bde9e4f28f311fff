/*
 * Describes a multipart upload: a form field name, a path turned lazily into a File, and a numeric
 * file type that picks the part's content type in the upload task. Both setters fill the field and
 * path; setFileWithType also sets the type, while setFileInfo records a file name instead.
 */
package app.http;

import android.text.TextUtils;

import java.io.File;

public class UploadRequest extends HttpRequest
{
    protected int fileType = 0;
    protected String formField = null;
    /**
     * system file
     */
    protected File file = null;
    protected String filePath = null;
    protected String fileName = null;

    public UploadRequest(UrlConfig.HostType hostType, String userPath)
    {
        super(hostType, userPath, 80000);
    }

    public void setFileInfo(String str_field, String str_path, String fileName)
    {
        formField = str_field;
        filePath = str_path;
        this.fileName = fileName;
    }

    public String getFormField()
    {
        return formField;
    }

    public String getFileName()
    {
        return fileName;
    }


    public int getFileType()
    {
        return fileType;
    }

    /**
     * get system file object, created lazily from the file path
     */
    public File getFile()
    {
        // Once built, the File is kept, so a later setter call with a new path does not change it.
        if (file == null && !TextUtils.isEmpty(filePath))
        {
            file = new File(filePath);
        }
        return file;
    }


    public void setFileWithType(String str_field, String str_path, int type)
    {
        formField = str_field;
        filePath = str_path;
        fileType = type;
    }


}
