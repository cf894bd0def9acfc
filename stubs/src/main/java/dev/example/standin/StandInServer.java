// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package dev.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private final File pluginsDirectory;
    private final String minecraftVersion;
    private final PrintStream out;
    private final Logger log;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final ConsoleCommandSender console = new Console();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private volatile boolean running = true;

    public StandInServer(File pluginsDirectory, String minecraftVersion, PrintStream out) {
        this.pluginsDirectory = pluginsDirectory;
        this.minecraftVersion = minecraftVersion;
        this.out = out;
        this.log = logger("Server");
        this.scheduler = new StandInScheduler(log);
        JavaPluginLoader loader = new JavaPluginLoader(this, pluginsDirectory, this::logger);
        this.pluginManager = new StandInPluginManager(loader, scheduler, log);
    }

    private void print(String line) {
        out.println(line);
        out.flush();
    }

    // Each plugin's own logger, printing one line a record: [LEVEL] [source] message.
    private Logger logger(String source) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel().getName() + "] [" + source + "] "
                        + new SimpleFormatter().formatMessage(record);
                print(record.getThrown() == null ? line : line + " (" + record.getThrown() + ")");
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    @Override
    public String getBukkitVersion() {
        return minecraftVersion + "-R0.1-SNAPSHOT";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        pluginsDirectory.mkdirs();
        File[] jars = pluginsDirectory.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars != null) {
            // Jars load in case-insensitive name order and are enabled in that order; Paper orders
            // plugins by their depend, softdepend and loadbefore entries.
            Arrays.sort(jars, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File jar : jars) {
                try {
                    pluginManager.loadPlugin(jar);
                } catch (InvalidPluginException | InvalidDescriptionException e) {
                    log.severe("Could not load '" + jar.getName() + "': " + e.getMessage());
                }
            }
        }
        int enabled = 0;
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
            enabled += plugin.isEnabled() ? 1 : 0;
        }
        log.info("Done: " + enabled + " plugin(s) enabled.");
    }

    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    @Override
    public void shutdown() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        running = false;
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled() && plugin instanceof JavaPlugin javaPlugin) {
                PluginCommand command = javaPlugin.getCommand(label);
                if (command != null) {
                    return command;
                }
            }
        }
        return null;
    }

    private static String[] split(String commandLine) {
        return (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = split(commandLine);
        String label = words[0];
        if (label.equalsIgnoreCase("stop") || label.equalsIgnoreCase("restart")) {
            print(label.equalsIgnoreCase("stop") ? "Stopping server"
                    : "This stand-in cannot restart by itself; stopping.");
            shutdown();
            return true;
        }
        PluginCommand command = findCommand(label);
        if (command == null || command.getExecutor() == null) {
            return false;
        }
        try {
            // The result of onCommand is ignored and no command permission is checked; Bukkit
            // checks the plugin.yml permission first and sends the usage text when onCommand
            // returns false.
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
        }
        return true;
    }

    public boolean console(String line) {
        // Only leading space goes, so "tab <command> " still completes an empty last argument.
        line = line.stripLeading();
        if (line.isBlank()) {
            return running;
        }
        String[] words = line.split(" ", 3);
        String word = words[0].toLowerCase(Locale.ROOT);
        if (word.equals("join") && words.length >= 2) {
            OnlinePlayer player = new OnlinePlayer(words[1], words.length == 3 && words[2].equals("op"));
            players.put(words[1].toLowerCase(Locale.ROOT), player);
            print(words[1] + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if ((word.equals("quit") && words.length == 2) || (word.equals("as") && words.length == 3)) {
            OnlinePlayer player = players.get(words[1].toLowerCase(Locale.ROOT));
            if (player == null) {
                print("No player online named " + words[1]);
            } else if (word.equals("quit")) {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                print(player.getName() + " left the game");
                players.remove(words[1].toLowerCase(Locale.ROOT));
            } else {
                pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, "/" + words[2]));
                // The command runs even if a listener cancelled the preprocess event or changed
                // its message; Paper skips cancelled commands and runs the changed text.
                if (!dispatchCommand(player, words[2])) {
                    player.sendMessage("Unknown command");
                }
            }
        } else if (word.equals("tab") && words.length >= 2) {
            String[] parts = split(line.substring(4));
            PluginCommand command = findCommand(parts[0]);
            if (command == null) {
                print("Unknown command");
            } else {
                // Only a set tab completer is asked; Bukkit also asks the executor when it
                // implements TabCompleter, and offers online player names when both give null.
                List<String> answer = command.getTabCompleter() == null ? null : command.getTabCompleter()
                        .onTabComplete(console, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print(answer == null ? "" : String.join(", ", answer));
            }
        } else if (!dispatchCommand(console, line)) {
            print("Unknown command");
        }
        return running;
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    private final class OnlinePlayer implements Player {
        private final String name;
        private final boolean op;

        OnlinePlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is held exactly when the player joined with op, whatever its
            // declared default; Bukkit grants permissions whose default is true to everyone.
            return op;
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "plugins"),
                System.getProperty("standin.minecraftVersion", "1.20.4"), System.out);
        server.start();
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(Optional.of(line));
                }
            } catch (IOException e) {
                // handled as the end of input
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        while (server.isRunning()) {
            for (Optional<String> line = lines.poll(); line != null && server.isRunning(); line = lines.poll()) {
                if (line.isPresent()) {
                    server.console(line.get());
                } else {
                    server.dispatchCommand(server.console, "stop");
                }
            }
            if (server.isRunning()) {
                server.tick();
                Thread.sleep(50);
            }
        }
        System.exit(0);
    }
}
