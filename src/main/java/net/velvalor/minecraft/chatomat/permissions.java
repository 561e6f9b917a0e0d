/*
 * Holds the permission node strings. perms() builds a fresh array on each call, and callers pick
 * entries by index, such as 5 for /chatomat and 7 for /bwadd, so the order must stay fixed.
 */
package net.velvalor.minecraft.chatomat;

public class permissions {

    private Chatomat plugin;

    permissions(Chatomat plugin) {
        this.plugin = plugin;
    }

    public static String[] perms() {
        String[] output = new String[8];
        output[0] = "chatomat.prefix.";
        output[1] = "chatomat.chat.allowip";
        output[2] = "chatomat.stamptoggle.self";
        output[3] = "chatomat.stamptoggle.other";
        output[4] = "chatomat.chat.color";
        output[5] = "chatomat.command.Chatomat";
        output[6] = "chatomat.chat.allowcaps";
        output[7] = "chatomat.badword.add";

        return output;

    }
}
