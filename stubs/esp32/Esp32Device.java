// Stand-in for an ESP32 device in provisioning mode (no device is here): what one device holds, put
// in range at a BLE address, where the provisioning library's stand-in ESPDevice talks to it.
package esp32;

import com.espressif.provisioning.ESPConstants.ProvisionFailureReason;
import com.espressif.provisioning.ESPConstants.SecurityType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class Esp32Device {
    private static final Map<String, Esp32Device> IN_RANGE = new HashMap<>();

    public final String serviceUuid;
    public final String versionInfo;
    public final List<String> capabilities;
    private final SecurityType security;
    private final String proofOfPossession;
    private final String userName;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private final Map<String, UnaryOperator<byte[]>> endPoints = new HashMap<>();
    private String threadDataset;

    public Esp32Device(String serviceUuid, SecurityType security, String proofOfPossession,
                       String userName, String versionInfo, String... capabilities) {
        this.serviceUuid = serviceUuid;
        this.security = security;
        this.proofOfPossession = proofOfPossession;
        this.userName = userName;
        this.versionInfo = versionInfo;
        this.capabilities = Arrays.asList(capabilities);
    }

    /** A Wi-Fi network that the device sees, with its passphrase. */
    public Esp32Device seesNetwork(String ssid, String passphrase) {
        networks.put(ssid, passphrase);
        return this;
    }

    /** The Thread active dataset that the device can join. */
    public Esp32Device canJoinThread(String activeDataset) {
        threadDataset = activeDataset;
        return this;
    }

    /** A custom end point: its path, and what it replies to the request bytes. */
    public Esp32Device servesEndPoint(String path, UnaryOperator<byte[]> handler) {
        endPoints.put(path, handler);
        return this;
    }

    public Esp32Device putInRange(String address) {
        IN_RANGE.put(address, this);
        return this;
    }

    /** The device in range at that address, or null. */
    public static Esp32Device inRange(String address) {
        return IN_RANGE.get(address);
    }

    /** Why the device refuses a session on these terms, or null when it accepts. */
    public String refuseSession(SecurityType security, String proofOfPossession, String userName) {
        if (security != this.security) {
            return "Device expects " + this.security + ", not " + security;
        }
        if (security == SecurityType.SECURITY_2 && !Objects.equals(userName, this.userName)) {
            return "Wrong user name";
        }
        if (security != SecurityType.SECURITY_0 && !Objects.equals(proofOfPossession, this.proofOfPossession)) {
            return "Wrong proof of possession";
        }
        return null;
    }

    public List<String> scanNetworks() {
        return new ArrayList<>(networks.keySet());
    }

    /** Runs the end point at path, or returns null when the device serves none there. */
    public byte[] callEndPoint(String path, byte[] request) {
        UnaryOperator<byte[]> handler = endPoints.get(path);
        return handler == null ? null : handler.apply(request);
    }

    /** Joins a Wi-Fi network: null on success, else why it failed. */
    public ProvisionFailureReason joinWifi(String ssid, String passphrase) {
        if (!networks.containsKey(ssid)) {
            return ProvisionFailureReason.NETWORK_NOT_FOUND;
        }
        return networks.get(ssid).equals(passphrase) ? null : ProvisionFailureReason.AUTH_FAILED;
    }

    /** Joins a Thread network: null on success, else why it failed. */
    public ProvisionFailureReason joinThread(String activeDataset) {
        return activeDataset.equals(threadDataset) ? null : ProvisionFailureReason.NETWORK_NOT_FOUND;
    }
}
