/*
 * Starts StandInServer as its own JVM in a fresh scratch folder, feeds it console and chat lines
 * on standard input, and checks what it prints and the files the plugin leaves. bob appears
 * nowhere in players.yml, so he holds no node and meets every filter. Most tests call run once or
 * twice and edit config.yml in between, so the second run is a fresh start on the changed file.
 * Config files with only a few keys work because the plugin fills in the missing defaults.
 */
package net.velvalor.minecraft.chatomat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the stand-in server in a scratch folder, with the plugin on its class path. */
public class ChatomatTest {

    /**
     * Relative to the scratch folder, which is the server's working folder; the server gives each
     * plugin plugins/<name from its plugin.yml> as its data folder.
     */
    private static final String CONFIG = "plugins/Chatomat/config.yml";
    private static final String LISTFILE = "plugins/Chatomat/listfile.yml";

    /**
     * A new folder for each test, so no config, list file or log carries over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * carol holds the prefix nodes 3 and 2 in that order, yet gets prefix 2 because the listener
     * tries 1 to 5 upwards; bob, absent here, gets an empty node list.
     */
    @Before
    public void players() throws IOException {
        write("players.yml", "alice: [chatomat.prefix.1, chatomat.chat.color, chatomat.command.chatomat, chatomat.badword.add]\n"
                + "carol: [chatomat.prefix.3, chatomat.prefix.2, chatomat.chat.allowip, chatomat.chat.allowcaps]\n");
    }

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    private String read(String name) throws IOException {
        return Files.readString(file(name).toPath());
    }

    private void write(String name, String text) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), text);
    }

    private Process start() throws IOException {
        // Uses the same java and class path as the test, so the plugin's classes and plugin.yml
        // are found on the class path; with no argument the server works in its current folder,
        // the scratch root, and its errors reach the test's own stderr.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "org.bukkit.StandInServer").directory(folder.getRoot()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private String run(String... lines) throws IOException {
        Process server = start();
        // Closing the input ends the server's read loop, which calls onDisable and lets the
        // process exit; without it, readAllBytes would wait forever.
        try (Writer input = new OutputStreamWriter(server.getOutputStream(), UTF_8)) {
            input.write(String.join("\n", lines) + "\n");
        }
        return new String(server.getInputStream().readAllBytes(), UTF_8);
    }

    @Test
    public void firstEnableWritesEveryDefault() throws IOException {
        // With no lines it still sends one empty line, which the server answers as an unknown
        // console command; only the files left by the first enable are checked.
        run();
        // Exact text, so key order, quoting and the header all count; the \s keeps the trailing
        // space of the "# " line that a blank header line becomes, which a text block would
        // otherwise strip.
        assertEquals("""
                # ####################################################################
                # Chatomat ConfigFile
                # ########################### Prefixes ###############################
                #\s
                # See FAQ @ http://plugins.example for Config and Plugin-Infos
                prefix:
                  '1': '[admin]'
                  '2': '[Member]'
                  '3': '[Member+]'
                  '4': '[Guest]'
                  '5': '[Special]'
                timestamp:
                  enable: true
                  tsbcolor: '&2'
                  tstcolor: '&3'
                chatreplacer:
                  urlfilter: true
                  repmode: 1
                  repwith: <- likes this Server
                  kickonip: false
                  banonip: false
                  banmsg: true
                  kickmsg: true
                  banmsgtext: banned coz wrote IP or Host
                  kickmsgtext: kicked coz wrote IP or Host
                  capscheck:
                    enable: false
                    amount: 25
                  badwordfilter: true
                """, read(CONFIG));
        assertEquals("""
                # ###################################
                # Badword and Whitelist configuration
                # ###################################
                badwordreplace: <censored>
                badwords:
                - shit
                - fuck
                whitelist:
                - google.com
                - minecraft.net
                """, read(LISTFILE));
    }

    @Test
    public void laterEnableKeepsEditsAndRestoresDeletedKeys() throws IOException {
        run();
        // Renames prefix 1 and deletes the kickonip line outright; the second enable must keep the
        // edit, put the key back with its default and keep the header on top.
        write(CONFIG, read(CONFIG).replace("'[admin]'", "'[boss]'").replace("  kickonip: false\n", ""));
        run();
        String config = read(CONFIG);
        assertTrue(config.startsWith("# ####"));
        assertTrue(config.contains("'1': '[boss]'"));
        assertTrue(config.contains("kickonip: false"));
    }

    @Test
    public void chatomatShowsStatusHelpAndReloadsOnlyForConsoleAndPermittedPlayers() throws IOException {
        // Kept open so the first status can be read before config.yml is edited; only the later
        // reload may then show the new amount.
        Process server = start();
        Writer input = new OutputStreamWriter(server.getOutputStream(), UTF_8);
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        input.write("/chatomat\n");
        input.flush();
        String status = "";
        // Reads until the IP-Ban line, used here as the last line of the status; the first pass
        // adds an empty line because line starts as "".
        for (String line = ""; !line.equals("[console] §2IP-Ban: §3false"); line = output.readLine()) {
            status += line + "\n";
        }
        assertTrue(status.contains("[console] §2Capslock Check-amount: §325\n"));
        write(CONFIG, read(CONFIG).replace("amount: 25", "amount: 60"));
        // The console's and alice's reloads must both show 60; bob holds no node and must get no
        // output at all, not even a refusal.
        input.write("/chatomat ?\n/chatomat reload\n/chatomat\nalice: /chatomat ?\nalice: /chatomat reload\nalice: /chatomat\nbob: /chatomat\n");
        input.close();
        String rest = output.lines().collect(Collectors.joining("\n"));
        for (String whom : new String[] {"console", "alice"}) {
            assertTrue(rest.contains("[" + whom + "] §2[/chatomat reload]§f Reload ChatOmat configfile.."));
            assertTrue(rest.contains("[" + whom + "] §2Chatomat config reloaded"));
            assertTrue(rest.contains("[" + whom + "] §2Capslock Check-amount: §360"));
        }
        assertFalse(rest.contains("[bob]"));
    }

    @Test
    public void bwaddAddsNewWordsOnlyForPermittedPlayers() throws IOException {
        // creeper is new, fuck is already in the default list, and the console is refused;
        // afterwards the list file must have creeper appended after fuck.
        String output = run("alice: /bwadd creeper", "alice: /bwadd fuck", "/bwadd zombie");
        assertTrue(output.contains("[alice] Badword §4'creeper'§f added"));
        assertTrue(output.contains("[alice] Badword §4'fuck'§f is allready in List!"));
        assertTrue(output.contains("[console] You can't do that!"));
        assertTrue(read(LISTFILE).contains("- fuck\n- creeper\n"));
    }

    @Test
    public void prefixAndColoursFollowPermissions() throws IOException {
        // alice has prefix 1 and the colour node, carol has prefix 2 without it, and bob has
        // neither; the leading "§f " ties each match to the end of the timestamp.
        String output = run("alice: &4hi", "carol: &4hi", "bob: &4hi");
        assertTrue(output.contains("§f [admin]<alice> §4hi\n"));
        assertTrue(output.contains("§f [Member]<carol> &4hi\n"));
        assertTrue(output.contains("§f <bob> &4hi\n"));
    }

    @Test
    public void timestampComesFirstUnlessDisabled() throws IOException {
        // matches checks the whole output, so this one chat line must be all that is printed; the
        // default colours &2 and &3 show as §2 and §3.
        assertTrue(run("bob: hi").matches("\\[everyone\\] §2\\[§3\\d\\d:\\d\\d§2\\]§f <bob> hi\n"));
        write(CONFIG, "timestamp:\n  enable: false\n");
        assertEquals("[everyone] <bob> hi\n", run("bob: hi"));
    }

    @Test
    public void addressesAreReplacedUnlessWhitelistedOrAllowed() throws IOException {
        // In the default mode 1, bob's whole line is replaced, google.com is whitelisted, and
        // carol holds the node that skips the filter; mode 2 then replaces only play.example.org.
        String output = run("bob: join 10.1.2.3:25565 now", "bob: go to google.com", "carol: join 10.1.2.3");
        assertTrue(output.contains("<bob> <- likes this Server\n"));
        assertTrue(output.contains("<bob> go to google.com\n"));
        assertTrue(output.contains("<carol> join 10.1.2.3\n"));
        write(CONFIG, "chatreplacer:\n  repmode: 2\n");
        assertTrue(run("bob: try play.example.org or google.com").contains("<bob> try <- likes this Server or google.com\n"));
    }

    @Test
    public void addressesKickOrBanWhenSet() throws IOException {
        write(CONFIG, "chatreplacer:\n  kickonip: true\n");
        String output = run("bob: 10.1.2.3");
        // The kicked player gets KICKMSGTEXT first, then everyone gets it after the player's name.
        assertTrue(output.contains("[bob] kicked: kicked coz wrote IP or Host\n[everyone] bob kicked coz wrote IP or Host\n"));
        write(CONFIG, "chatreplacer:\n  kickonip: true\n  banonip: true\n  banmsg: false\n");
        output = run("bob: 10.1.2.3");
        assertTrue(output.contains("[console] bob banned\n[bob] kicked: banned coz wrote IP or Host\n"));
        assertFalse(output.contains("[everyone] bob banned"));
    }

    @Test
    public void capsAreLoweredAboveTheAmountUnlessAllowed() throws IOException {
        // Only enable is set, so the default amount of 25 applies: "HELLO EVERYONE" is all
        // capitals, "Hello there" has 1 of 10 letters upper case, and carol holds the caps node.
        write(CONFIG, "chatreplacer:\n  capscheck:\n    enable: true\n");
        String output = run("bob: HELLO EVERYONE", "bob: Hello there", "carol: HELLO");
        assertTrue(output.contains("<bob> hello everyone\n"));
        assertTrue(output.contains("<bob> Hello there\n"));
        assertTrue(output.contains("<carol> HELLO\n"));
    }

    @Test
    public void badwordsAreCensoredUnlessTheFilterIsOff() throws IOException {
        assertTrue(run("bob: oh SHIT").contains("<bob> oh <censored>\n"));
        write(CONFIG, "chatreplacer:\n  badwordfilter: false\n");
        assertTrue(run("bob: oh SHIT").contains("<bob> oh SHIT\n"));
    }

    @Test
    public void chatLinesAreAppendedToTodaysLog() throws IOException {
        run("alice: hello", "bob: oh shit");
        run("alice: again");
        // The file name is today's date in the full US style, so both runs must append to the same
        // file, which keeps the censored text.
        String log = read("chatomat-log/" + DateFormat.getDateInstance(DateFormat.FULL, Locale.US).format(new Date()) + ".log");
        assertTrue(log.matches("\\d\\d:\\d\\d alice: hello\n\\d\\d:\\d\\d bob: oh <censored>\n\\d\\d:\\d\\d alice: again\n"));
    }
}
