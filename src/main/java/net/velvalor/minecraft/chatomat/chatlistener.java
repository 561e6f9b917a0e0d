/*
 * Handles each chat event by first widening its format: the prefix goes in front, then the
 * timestamp in front of that, so a line reads time, prefix, name. The message then passes colour
 * translation, the address filter, the caps check and the badword filter, in that order. Each step
 * works on the output of the one before. The result goes back into the event and, with the same
 * time, into the chat log.
 */
package net.velvalor.minecraft.chatomat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Rewrites each chat line: prefix and timestamp, colour codes, the IP/host filter, the caps check
 * and the badword filter, then writes it to the chat log.
 */
public class chatlistener implements Listener {

    // An IPv4 address or a host name such as play.example.org, either with an optional port.
    private static final Pattern ADDRESS = Pattern.compile("\\b(\\d{1,3}(\\.\\d{1,3}){3}|([a-z0-9-]+\\.)+[a-z]{2,})(:\\d{1,5})?\\b", Pattern.CASE_INSENSITIVE);
    private Chatomat plugin;
    private logger chatlog;

    /**
     * Registers itself, so constructing the listener is enough for it to receive chat events.
     */
    chatlistener(Chatomat plugin) {
        this.plugin = plugin;
        this.chatlog = new logger(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Turns &-codes into § codes, so "&4hi" becomes "§4hi"; only 0-9, a-f, k-o and r in lower case
     * are turned, so "&A" or "&z" stays as typed.
     */
    private static String color(String text) {
        return text.replaceAll("&([0-9a-fk-or])", "§$1");
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        // The lowest i whose node the player holds wins: carol, holding the nodes for 3 and 2,
        // gets prefix 2, and the default format "<%1$s> %2$s" becomes "[Member]<%1$s> %2$s".
        for (int i = 1; i <= 5; i++) {
            if (plugin.has(player, permissions.perms()[0] + i)) {
                event.setFormat(plugin.getConfig().getString("prefix." + i) + event.getFormat());
                break;
            }
        }
        // Added after the prefix, so it lands in front of it; only this part is passed through
        // color, so &2 and &3 give "§2[§312:34§2]§f ".
        if (Chatomat.TIMESTAMP) {
            event.setFormat(color(Chatomat.BCOLOR + "[" + Chatomat.TCOLOR + time + Chatomat.BCOLOR + "]&f ") + event.getFormat());
        }
        if (plugin.has(player, permissions.perms()[4])) {
            message = color(message);
        }
        if (Chatomat.URLFILTER && !plugin.has(player, permissions.perms()[1])) {
            List<String> whitelist = plugin.getCustomConfig(plugin.listfile).getStringList("whitelist");
            Matcher address = ADDRESS.matcher(message);
            StringBuffer replaced = new StringBuffer();
            boolean found = false;
            while (address.find()) {
                if (whitelist.stream().noneMatch(address.group()::contains)) {
                    found = true;
                    address.appendReplacement(replaced, Matcher.quoteReplacement(Chatomat.CHATREPWITH));
                }
            }
            // Copies the rest after the last replaced match; with nothing replaced it yields the
            // whole message.
            address.appendTail(replaced);
            if (found) {
                if (Chatomat.REPMODE == 1) {
                    message = Chatomat.CHATREPWITH;
                } else if (Chatomat.REPMODE == 2) {
                    message = replaced.toString();
                }
                // Ban is tested first, so with both switches on the player gets BANMSGTEXT and no
                // kick.
                if (Chatomat.BANONIP) {
                    player.setBanned(true);
                    player.kickPlayer(Chatomat.BANMSGTEXT);
                    if (Chatomat.BANMSG) {
                        Bukkit.broadcastMessage(player.getName() + " " + Chatomat.BANMSGTEXT);
                    }
                } else if (Chatomat.KICKONIP) {
                    player.kickPlayer(Chatomat.KICKMSGTEXT);
                    if (Chatomat.KICKMSG) {
                        Bukkit.broadcastMessage(player.getName() + " " + Chatomat.KICKMSGTEXT);
                    }
                }
            }
        }
        if (Chatomat.CAPSCHECK && !plugin.has(player, permissions.perms()[6])) {
            int letters = 0;
            int capitals = 0;
            for (char c : message.toCharArray()) {
                if (Character.isLetter(c)) {
                    letters++;
                    if (Character.isUpperCase(c)) {
                        capitals++;
                    }
                }
            }
            // The integer form of capitals/letters > CAPSPERCENT/100, with no division: at 25,
            // "HELLO EVERYONE" gives 1300 > 325 and is lowered, and "Hello there" gives 100 > 250
            // and is not; a message with no letters gives 0 > 0 and is kept.
            if (capitals * 100 > letters * Chatomat.CAPSPERCENT) {
                message = message.toLowerCase();
            }
        }
        if (Chatomat.BADWORDFILTER) {
            for (String word : plugin.getCustomConfig(plugin.listfile).getStringList("badwords")) {
                // (?i) with Pattern.quote matches each word literally, in any case and inside
                // longer words, so "oh SHIT" becomes "oh <censored>".
                message = message.replaceAll("(?i)" + Pattern.quote(word), Matcher.quoteReplacement(Chatomat.BWREPLACE));
            }
        }
        event.setMessage(message);
        try {
            // The log gets the filtered message; a failed write only warns, and the chat still
            // goes out.
            chatlog.writeToFile(time + " " + player.getName() + ": " + message);
        } catch (IOException e) {
            Chatomat.log.log(Level.WARNING, "Chatomat could not write the chat log", e);
        }
    }
}
