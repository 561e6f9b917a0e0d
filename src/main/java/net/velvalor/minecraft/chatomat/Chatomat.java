/*
 * Runs as the plugin's main class: on enable it creates the permission, chat listener and logger
 * helpers, starts metrics, writes defaults into config.yml and into a separate badword and
 * whitelist YAML file, then copies the settings into public static fields. The /chatomat command
 * shows those fields or reloads config.yml and copies them again. The /bwadd command appends a
 * word to the badword list in the separate file and saves it. The separate file lives in one
 * cached FileConfiguration, so getCustomConfig must load it before saveCustomConfig can write
 * anything.
 */
package net.velvalor.minecraft.chatomat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.MetricsLite;

/**
 * Bukkit calls onEnable and onDisable on this instance; console and player commands arrive through
 * onCommand.
 */
public class Chatomat extends JavaPlugin {

    /**
     * Shared server logger, used for the enable and disable messages.
     */
    static final Logger log = Bukkit.getLogger();
    /**
     * Cached handle for the list file. It and customConfigFile stay null until reloadCustomConfig
     * runs, and saveCustomConfig does nothing while either is null.
     */
    private FileConfiguration customConfig = null;
    private File customConfigFile = null;
    /**
     * Scratch counter for /bwadd. It is reset and refilled on each call, so its value only means
     * something right after that command runs.
     */
    public int duplicateCount = 0;

    /**
     * Loads the list file from the plugin data folder and sets the same-named resource bundled in
     * the plugin jar as its defaults, so keys missing on disk still read the shipped values.
     */
    public void reloadCustomConfig(String fileName) {
        // The file is fixed on the first call; a later call with another name still reloads that
        // first file.
        if (this.customConfigFile == null) {
            this.customConfigFile = new File(getDataFolder(), fileName);
        }


        this.customConfig = YamlConfiguration.loadConfiguration(this.customConfigFile);


        // getResource returns null when the jar has no such entry; then no defaults are set, and
        // missing keys read as null, false or zero.
        InputStream defConfigStream = getResource(fileName);
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
            this.customConfig.setDefaults(defConfig);
        }
    }

    /**
     * Loads lazily on the first call only. After that the name argument is ignored and the same
     * cached configuration is returned.
     */
    public FileConfiguration getCustomConfig(String fileName) {
        if (this.customConfig == null) {
            reloadCustomConfig(fileName);
        }
        return this.customConfig;
    }

    /**
     * Writes the cached configuration back to the file it was loaded from. A write failure is
     * logged, not thrown, so callers cannot tell whether the save succeeded.
     */
    public void saveCustomConfig() {
        if ((this.customConfig == null) || (this.customConfigFile == null)) {
            return;
        }
        try {
            this.customConfig.save(this.customConfigFile);
        } catch (IOException ex) {
            Logger.getLogger(JavaPlugin.class.getName()).log(Level.SEVERE, "Konfiguration konnte nicht nach " + this.customConfigFile + " geschrieben werden.", ex);
        }
    }

    @Override
    public void onDisable() {
        log.info("Chatomat by ExampleAuthor disabled!");
    }

    /**
     * Order matters here: the config files are written before setVariables reads them, and
     * setVariables runs last so the static fields see the saved values.
     */
    @Override
    public void onEnable() {
        new permissions(this);
        new chatlistener(this);
        new logger(this);
        // A failure to start metrics is ignored, so it does not stop enabling.
        try {
            new MetricsLite(this).start();
        } catch (IOException e) {
        }
        // Any exception in this block skips the rest of the file setup, but onEnable still logs
        // and runs setVariables.
        try {
            File fileconfig = new File(getDataFolder(), "config.yml");
            File bwconfig = new File(getDataFolder(), listfile);

            // First run: every key is registered as a default, and copyDefaults(true) makes
            // saveConfig write those defaults and the header into the new file.
            if (!fileconfig.exists()) {
                getDataFolder().mkdir();
                getConfig().addDefault("prefix.1", "[admin]");
                getConfig().addDefault("prefix.2", "[Member]");
                getConfig().addDefault("prefix.3", "[Member+]");
                getConfig().addDefault("prefix.4", "[Guest]");
                getConfig().addDefault("prefix.5", "[Special]");

                getConfig().addDefault("timestamp.enable", true);
                getConfig().addDefault("timestamp.tsbcolor", "&2");
                getConfig().addDefault("timestamp.tstcolor", "&3");

                getConfig().addDefault("chatreplacer.urlfilter", true);
                getConfig().addDefault("chatreplacer.repmode", 1);
                getConfig().addDefault("chatreplacer.repwith", "<- likes this Server");
                getConfig().addDefault("chatreplacer.kickonip", false);
                getConfig().addDefault("chatreplacer.banonip", false);
                getConfig().addDefault("chatreplacer.banmsg", true);
                getConfig().addDefault("chatreplacer.kickmsg", true);
                getConfig().addDefault("chatreplacer.banmsgtext", "banned coz wrote IP or Host");
                getConfig().addDefault("chatreplacer.kickmsgtext", "kicked coz wrote IP or Host");
                getConfig().addDefault("chatreplacer.capscheck.enable", false);
                getConfig().addDefault("chatreplacer.capscheck.amount", 25);
                getConfig().addDefault("chatreplacer.badwordfilter", true);
                getConfig().options().copyDefaults(true);
                getConfig().options().header("####################################################################\n"
                        + "Chatomat ConfigFile\n"
                        + "########################### Prefixes ###############################\n"
                        + "\n"
                        + "See FAQ @ http://plugins.example for Config and Plugin-Infos");
                getConfig().options().copyHeader(true);
                saveConfig();

            } else {
                // Existing file: a default is added only for keys that are not set, so values
                // already in the file are kept and only missing keys get filled in.
                if (!this.getConfig().isSet("prefix.1")) {
                    getConfig().addDefault("prefix.1", "[admin]");
                }
                if (!this.getConfig().isSet("prefix.2")) {
                    getConfig().addDefault("prefix.2", "[Member]");
                }
                if (!this.getConfig().isSet("prefix.3")) {
                    getConfig().addDefault("prefix.3", "[Member+]");
                }
                if (!this.getConfig().isSet("prefix.4")) {
                    getConfig().addDefault("prefix.4", "[Guest]");
                }
                if (!this.getConfig().isSet("prefix.5")) {
                    getConfig().addDefault("prefix.5", "[Special]");
                }
                if (!this.getConfig().isSet("timestamp.enable")) {
                    getConfig().addDefault("timestamp.enable", true);
                }
                if (!this.getConfig().isSet("timestamp.tsbcolor")) {
                    getConfig().addDefault("timestamp.tsbcolor", "&2");
                }
                if (!this.getConfig().isSet("timestamp.tstcolor")) {
                    getConfig().addDefault("timestamp.tstcolor", "&3");
                }

                if (!this.getConfig().isSet("chatreplacer.repwith")) {
                    getConfig().addDefault("chatreplacer.repwith", "<- likes this Server");
                }
                if (!this.getConfig().isSet("chatreplacer.kickonip")) {
                    getConfig().addDefault("chatreplacer.kickonip", false);
                }
                if (!this.getConfig().isSet("chatreplacer.banonip")) {
                    getConfig().addDefault("chatreplacer.banonip", false);
                }
                if (!this.getConfig().isSet("chatreplacer.capscheck.enable")) {
                    getConfig().addDefault("chatreplacer.capscheck.enable", false);
                }
                if (!this.getConfig().isSet("chatreplacer.capscheck.amount")) {
                    getConfig().addDefault("chatreplacer.capscheck.amount", 25);
                }
                if (!this.getConfig().isSet("chatreplacer.badwordfilter")) {
                    getConfig().addDefault("chatreplacer.badwordfilter", true);
                }
                if (!this.getConfig().isSet("chatreplacer.urlfilter")) {
                    getConfig().addDefault("chatreplacer.urlfilter", true);
                }

                if (!this.getConfig().isSet("chatreplacer.repmode")) {
                    getConfig().addDefault("chatreplacer.repmode", 1);
                }
                if (!this.getConfig().isSet("chatreplacer.kickmsg")) {
                    getConfig().addDefault("chatreplacer.kickmsg", true);
                }
                if (!this.getConfig().isSet("chatreplacer.banmsg")) {
                    getConfig().addDefault("chatreplacer.banmsg", true);
                }
                if (!this.getConfig().isSet("chatreplacer.kickmsgtext")) {
                    getConfig().addDefault("chatreplacer.kickmsgtext", "kicked coz wrote IP or Host");
                }
                if (!this.getConfig().isSet("chatreplacer.banmsgtext")) {
                    getConfig().addDefault("chatreplacer.banmsgtext", "banned coz wrote IP or Host");
                }
                // copyDefaults(true) followed by saveConfig writes the added defaults to disk, so
                // the file ends up holding every key listed above.
                getConfig().options().copyDefaults(true);
                saveConfig();
            }

            // The list file is only created when it is absent. An existing file is left as it is,
            // and these default words are not merged into it.
            if (!bwconfig.exists()) {
                getDataFolder().mkdir();
                List<String> badwords = new ArrayList<String>();
                // This first getCustomConfig call loads the still-missing file and fixes its path;
                // the later calls reuse the same object.
                getCustomConfig(listfile).addDefault("badwordreplace", "<censored>");
                getCustomConfig(listfile).addDefault("badwords", badwords);
                badwords.add("shit");
                badwords.add("fuck");

                List<String> wlist = new ArrayList<String>();
                getCustomConfig(listfile).addDefault("whitelist", wlist);
                wlist.add("google.com");
                wlist.add("minecraft.net");
                // With copyDefaults on, the defaults, including both lists, are written as real
                // values when the file is saved.
                getCustomConfig(listfile).options().copyDefaults(true);
                getCustomConfig(listfile).options().header("###################################\n"
                        + "Badword and Whitelist configuration\n"
                        + "###################################\n");
                getCustomConfig(listfile).options().copyHeader(true);
                // Saves to the path fixed by the first getCustomConfig call above.
                saveCustomConfig();
            }
        } catch (Exception x) {
        }
        log.info("Chatomat by ExampleAuthor enabled!");
        // Runs after the files are written so the fields pick up saved values. When the list file
        // already existed, this call also triggers its first load.
        setVariables();
    }

    /**
     * Copies settings from config.yml and the list file into the static fields. Call it after
     * reloadConfig, otherwise the fields keep their old values. The list file is not reloaded
     * here, so BWREPLACE comes from the copy cached by getCustomConfig.
     */
    public void setVariables() {
        BCOLOR = getConfig().getString("timestamp.tsbcolor");
        TCOLOR = getConfig().getString("timestamp.tstcolor");
        TIMESTAMP = getConfig().getBoolean("timestamp.enable");
        CAPSCHECK = getConfig().getBoolean("chatreplacer.capscheck.enable");
        // getInt gives 0 and getBoolean gives false when neither a value nor a default exists for
        // the key.
        CAPSPERCENT = getConfig().getInt("chatreplacer.capscheck.amount");
        CHATREPWITH = getConfig().getString("chatreplacer.repwith");
        BANONIP = getConfig().getBoolean("chatreplacer.banonip");
        KICKONIP = getConfig().getBoolean("chatreplacer.kickonip");
        KICKMSG = getConfig().getBoolean("chatreplacer.kickmsg");
        BANMSG = getConfig().getBoolean("chatreplacer.banmsg");
        KICKMSGTEXT = getConfig().getString("chatreplacer.kickmsgtext");
        BANMSGTEXT = getConfig().getString("chatreplacer.banmsgtext");
        BADWORDFILTER = getConfig().getBoolean("chatreplacer.badwordfilter");
        URLFILTER = getConfig().getBoolean("chatreplacer.urlfilter");
        REPMODE = getConfig().getInt("chatreplacer.repmode");
        BWREPLACE = getCustomConfig(listfile).getString("badwordreplace");
    }
    /**
     * Field initializers run before onEnable, so this name is set by the time onEnable uses it.
     */
    public String listfile = "listfile.yml";
    public List<String> BWLIST = new ArrayList<String>();
    public List<String> WLLIST = new ArrayList<String>();
    /**
     * Static settings filled by setVariables. They are shared by the class, so a reload updates
     * them for every reader at once.
     */
    public static String BWREPLACE;
    public static Boolean TIMESTAMP;
    public static Boolean KICKMSG;
    public static Boolean BANMSG;
    public static String KICKMSGTEXT;
    public static String BANMSGTEXT;
    public static Boolean URLFILTER;
    public static int REPMODE;
    public static Boolean CAPSCHECK;
    public static int CAPSPERCENT;
    public static String BCOLOR;
    public static String TCOLOR;
    public static String SUFFIX;
    public static Boolean CHATREPLACE;
    public static String CHATREPWITH;
    public static Boolean BANONIP;
    public static Boolean KICKONIP;
    public static Boolean BADWORDFILTER;

    /**
     * Returns false for a null player, so the console never passes a permission check made through
     * this method.
     */
    public boolean has(Player player, String permission) {
        return player != null && player.hasPermission(permission);
    }

    /**
     * Returns true on every path for /chatomat and /bwadd, so Bukkit shows no usage text for them;
     * any other command returns false.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Stays null when the sender is the console or another sender that is not a player.
        Player player = null;
        if (sender instanceof Player) {
            player = (Player) sender;
        }
        if (cmd.getName().equalsIgnoreCase("chatomat")) {
            // Console branch: no permission is checked. Subcommands match case-sensitively here,
            // unlike in the player branch.
            if (player == null) {
                if (args.length > 0) {
                    if (args[0].equals("?")) {
                        sender.sendMessage("§2Chatomat Help");
                        sender.sendMessage("§2[/chatomat]§f Statusinformation of ChatOmat.");
                        sender.sendMessage("§2[/chatomat ?]§f This help.");
                        sender.sendMessage("§2[/chatomat]§f Statusinformation of ChatOmat");
                        sender.sendMessage("§2[/chatomat reload]§f Reload ChatOmat configfile..");
                    }
                    if (args[0].equals("reload")) {
                        reloadConfig();
                        setVariables();
                        sender.sendMessage("§2Chatomat config reloaded");

                    }
                } else {
                    sender.sendMessage("§2Chatomat Statusinformation");
                    sender.sendMessage("§2----------------------------------");
                    sender.sendMessage("§2Timestamp: §3" + TIMESTAMP);
                    sender.sendMessage("§2----------------------------------");
                    sender.sendMessage("§2ChatReplacer: §3" + CHATREPLACE);
                    sender.sendMessage("§2Capslock Check: §3" + CAPSCHECK);
                    sender.sendMessage("§2Capslock Check-amount: §3" + CAPSPERCENT);
                    sender.sendMessage("§2IP-Kick: §3" + KICKONIP);
                    sender.sendMessage("§2IP-Ban: §3" + BANONIP);
                }
                return true;
            }
            // The player branch requires permission index 5 and matches subcommands ignoring case.
            // A player without the permission falls through to the return below and gets no reply.
            if (this.has(player, permissions.perms()[5])) {
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("?")) {
                        sender.sendMessage("§2Chatomat Help");
                        sender.sendMessage("§2[/chatomat]§f Statusinformation of ChatOmat.");
                        sender.sendMessage("§2[/chatomat ?]§f This help.");
                        sender.sendMessage("§2[/chatomat]§f Statusinformation of ChatOmat");
                        sender.sendMessage("§2[/chatomat reload]§f Reload ChatOmat configfile..");
                    }
                    // The "?" and "reload" checks are independent, so any other argument produces
                    // no output.
                    if (args[0].equalsIgnoreCase("reload")) {
                        reloadConfig();
                        setVariables();
                        sender.sendMessage("§2Chatomat config reloaded");
                    }
                } else {
                    sender.sendMessage("§2Chatomat Statusinformation");
                    sender.sendMessage("§2----------------------------------");
                    sender.sendMessage("§2Timestamp: §3" + TIMESTAMP);
                    sender.sendMessage("§2----------------------------------");
                    sender.sendMessage("§2ChatReplacer: §3" + CHATREPLACE);
                    sender.sendMessage("§2Capslock Check: §3" + CAPSCHECK);
                    sender.sendMessage("§2Capslock Check-amount: §3" + CAPSPERCENT);
                    sender.sendMessage("§2IP-Kick: §3" + KICKONIP);
                    sender.sendMessage("§2IP-Ban: §3" + BANONIP);
                }
                return true;
            }
            return true;
        } else if (cmd.getName().equalsIgnoreCase("bwadd")) {
            // Requires permission index 7. The console fails has() because player is null, so it
            // gets the refusal message.
            if (this.has(player, permissions.perms()[7])) {
                if (player != null) {
                    // Only exactly one argument is accepted; zero arguments, or two or more, end
                    // with no message.
                    if (args.length > 0) {
                        if (args.length < 2) {
                            // newbadlist is the list that gets extended and saved; the iterator
                            // below only counts matches.
                            List<String> newbadlist = getCustomConfig(listfile).getStringList("badwords");
                            Iterator<String> iter = getCustomConfig(listfile).getStringList("badwords").iterator();
                            // count existing entries equal to the new word
                            duplicateCount = 0;
                            // The comparison is case-sensitive. With [shit, fuck] stored, "fuck"
                            // gives duplicateCount 1 and is rejected, but "Fuck" gives 0 and is
                            // added.
                            while (iter.hasNext()) {
                                if (iter.next().equals(args[0])) {
                                    duplicateCount++;
                                }
                            }
                            if (duplicateCount == 0) {
                                try {
                                    newbadlist.add(args[0]);
                                    // The extended list replaces the stored value and is saved to
                                    // the list file. Any exception here skips the confirmation
                                    // message.
                                    getCustomConfig(listfile).set("badwords", newbadlist);
                                    getCustomConfig(listfile).options().copyDefaults(true);
                                    saveCustomConfig();
                                    sender.sendMessage("Badword §4'" + args[0] + "'§f added");
                                } catch (Exception x) {
                                }

                            } else {
                                sender.sendMessage("Badword §4'" + args[0] + "'§f is allready in List!");
                            }
                        }
                    }
                }
            } else {
                sender.sendMessage("You can't do that!");
            }
            return true;
        } else {
            return false;
        }
    }
}
