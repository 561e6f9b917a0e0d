/*
 * Appends text lines to a log file in a chatomat-log folder under the server's working directory.
 * The file name comes from the current date in full US style, so each calendar day gets its own
 * file.
 */
package net.velvalor.minecraft.chatomat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;

public class logger {

    private static Chatomat plugin;
    private String path;
    private boolean append_to_file;

    logger(Chatomat plugin) {
        logger.plugin = plugin;
    }

    /**
     * Opens, appends and closes the file on every call. The %n ends each line with the platform
     * line separator.
     */
    public void writeToFile(String textLine) throws IOException {
        File dir = new File("chatomat-log");
        if (!dir.exists()) {
            dir.mkdir();
        }
        java.util.Date date = new java.util.Date();
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, java.util.Locale.US);
        File file = new File(dir.getAbsolutePath() + "/" + df.format(date) + ".log");
        FileWriter write = new FileWriter(file, true);
        PrintWriter print_line = new PrintWriter(write);
        print_line.printf("%s%n", textLine);
        print_line.close();
    }

    public static void main(String args) throws IOException {
    }
}
