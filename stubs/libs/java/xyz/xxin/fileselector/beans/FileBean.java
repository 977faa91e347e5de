// Stand-in for the FileSelector library (xyz.xxin.fileselector), written for this project.
package xyz.xxin.fileselector.beans;

import java.io.File;

public class FileBean {
    private final File file;

    public FileBean(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public long length() {
        return file.length();
    }

    public String getName() {
        return file.getName();
    }
}
