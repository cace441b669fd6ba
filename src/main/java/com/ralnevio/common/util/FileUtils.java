package com.ralnevio.common.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * The whole file, or an empty array when it can't be read.
     */
    public static byte[] readBytes(String path)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(path))
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException e)
        {
            Log.error(e);
            return new byte[0];
        }
        return out.toByteArray();
    }
}
