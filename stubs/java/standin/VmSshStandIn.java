/*
 * Stand-in for a VM that vCloud Director creates: an SSH server (Apache SSHD) on this machine that
 * accepts one user and password, records every command and script it is sent, and executes none
 * of them. Only the key exchange, host key, cipher and MAC that Brooklyn 0.6.0's sshj speaks are on.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an SSH server that accepts one user's password and uses a temporary directory as the root
 * of its file system for SFTP uploads. It gives each shell or exec channel a RecordingShell
 * thread, which passes every line to record, and record appends it to the shared commands list.
 */
public class VmSshStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(VmSshStandIn.class);
    private static final Pattern SCRIPT = Pattern.compile("^(/tmp/\\S+\\.sh)");

    private final String name;
    private final SshServer server;
    private final Path root;
    private final List<String> commands = new CopyOnWriteArrayList<String>();

    public VmSshStandIn(String name, String address, int port, final String user, final String password) throws IOException {
        this.name = name;
        this.root = Files.createTempDirectory("standin-" + name);
        Files.createDirectories(root.resolve("tmp"));
        server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(port);
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(true,
                Collections.singletonList(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        server.setSignatureFactories(Collections.<NamedFactory<org.apache.sshd.common.signature.Signature>>singletonList(BuiltinSignatures.rsa));
        server.setCipherFactories(Collections.<NamedFactory<org.apache.sshd.common.cipher.Cipher>>singletonList(BuiltinCiphers.aes128ctr));
        server.setMacFactories(Collections.<NamedFactory<org.apache.sshd.common.mac.Mac>>singletonList(BuiltinMacs.hmacsha1));
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        hostKeys.setAlgorithm("RSA");
        server.setKeyPairProvider(hostKeys);
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setShellFactory(channel -> new RecordingShell(null));
        server.setCommandFactory((channel, command) -> new RecordingShell(command));
        server.start();
        LOG.info("VM {} answers SSH on {}:{}", new Object[] { name, address, port });
    }

    /** Every command received, in order; a script it runs is recorded line by line after it. */
    public List<String> getCommands() {
        return commands;
    }

    public void stop() throws IOException {
        server.stop(true);
        LOG.info("VM {} stopped", name);
    }

    /** Records the line (and the script it runs) and returns what a shell would print for its plain echoes. */
    private String record(String line) throws IOException {
        commands.add(line);
        LOG.info("VM {} was told: {}", name, line);
        StringBuilder output = new StringBuilder();
        // Unlike a real shell, this prints nothing for an echo with a redirect, pipe or variable,
        // or for any other command.
        if (line.startsWith("echo ") && !line.contains(">") && !line.contains("|") && !line.contains("$")) {
            output.append(line.substring(5)).append('\n');
        }
        Matcher script = SCRIPT.matcher(line);
        if (script.find() && Files.exists(root.resolve(script.group(1).substring(1)))) {
            for (String scriptLine : Files.readAllLines(root.resolve(script.group(1).substring(1)), StandardCharsets.UTF_8)) {
                output.append(record(scriptLine));
            }
        }
        return output.toString();
    }

    /** A shell or exec channel: records lines until "exit", answers plain echoes and exit status 0, runs nothing. */
    private class RecordingShell implements Command, Runnable {
        private final String command;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        RecordingShell(String command) {
            this.command = command;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        /**
         * Nothing is ever written to standard error, where a real shell would report failures.
         */
        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) {
            new Thread(this, "standin-" + name).start();
        }

        public void destroy(ChannelSession channel) {
        }

        public void run() {
            try {
                if (command != null) {
                    out.write(record(command).getBytes(StandardCharsets.UTF_8));
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String line; (line = reader.readLine()) != null; ) {
                        out.write(record(line).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        if (line.trim().startsWith("exit")) break;
                    }
                }
                out.flush();
            } catch (IOException e) {
                LOG.warn("VM {}: {}", name, e.toString());
            }
            exit.onExit(0);
        }
    }
}
