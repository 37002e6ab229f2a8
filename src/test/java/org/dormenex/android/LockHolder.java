package org.dormenex.android;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/** Run as its own process: holds the file lock named by its argument until its input closes. */
public final class LockHolder {
    public static void main(String[] arguments) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(arguments[0], "rw");
             FileLock lock = file.getChannel().lock()) {
            System.out.println("locked");
            System.out.flush();
            while (System.in.read() != -1) { }
        }
    }
}
