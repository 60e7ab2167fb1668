package com.milaren.app;

import com.milaren.core.Manager;
import com.milaren.core.event.SystemEvent;
import com.milaren.core.system.CommonRuntimeEnvironment;
import com.milaren.core.system.io.FileReader;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the core on a model file and, with {@code script=<file>}, plays the script against it.
 * <p>
 * Arguments are {@code name=value} pairs as {@link CommonRuntimeEnvironment#readArguments} reads them;
 * a bare token is the {@code datafile}.
 */
public final class Main {

    private Main() {
    }

    public static void main(final String[] args) {
        int exitCode = 1;
        try {
            exitCode = run(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(exitCode);
    }

    /**
     * Runs the program and returns its exit code.
     */
    public static int run(final String[] args) throws Exception {
        final AppRuntimeEnvironment env = environment(args);
        final String datafile = env.getParameter("datafile", "virtumodel.3df");
        final URL datafileURL = env.getURL(datafile);
        if (datafileURL == null) {
            System.err.println("datafile not found: " + datafile);
            return 2;
        }
        // the core reads only a Config3df or PMCO root and never starts on another file
        final Tag root = FileReader.readXMLFromURL(datafileURL);
        if (root == null || !(root.nameIs("Config3df") || root.nameIs("PMCO"))) {
            System.err.println("datafile is not a model: " + datafile);
            return 2;
        }
        final String script = env.getParameter("script", null);
        final URL scriptURL = script == null ? null : env.getURL(script);
        if (script != null && scriptURL == null) {
            System.err.println("script not found: " + script);
            return 2;
        }

        final Manager manager = start(env);
        try {
            if (scriptURL != null) {
                final ScriptPlayer player = new ScriptPlayer(env, new ModelFileLoader(manager), null);
                player.setManager(manager);
                try (Reader reader = new InputStreamReader(scriptURL.openStream(), StandardCharsets.UTF_8)) {
                    final URL folder = new URL(scriptURL, ".");
                    player.loadScript(reader, folder, folder);
                }
                try {
                    player.executeAll();
                } finally {
                    System.out.print(player.getScriptOutput());
                }
            }
        } finally {
            manager.cleanUp();
        }
        return 0;
    }

    /**
     * The program's runtime environment, with the folder it is started in as run base and the
     * arguments as parameters.
     */
    public static AppRuntimeEnvironment environment(final String... args) throws Exception {
        final AppRuntimeEnvironment env = new AppRuntimeEnvironment(new File("").toURI().toURL());
        env.mergeProperties(CommonRuntimeEnvironment.readArguments(args));
        return env;
    }

    /**
     * Starts the core in the environment and returns its manager once the system has started.
     */
    public static Manager start(final AppRuntimeEnvironment env) throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        Manager.addSystemListener(e -> {
            if (e.getType() == SystemEvent.SYSTEM_STARTED) {
                started.countDown();
            }
        });
        final Manager manager = Manager.getInstance(env);
        manager.init();
        started.await();
        return manager;
    }
}
