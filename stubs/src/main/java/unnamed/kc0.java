// Stand-in for OkHttp okhttp3.internal.HostnamesKt (R8 name kc0): String.toCanonicalHost().
package unnamed;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

public final class kc0 {
    private kc0() {}

    /**
     * The canonical form of a host: IPv6 literals (with or without brackets) re-encoded in their
     * shortest form, names converted by IDNA and lower-cased; null when the host is invalid.
     */
    public static String b(String host) {
        if (host.indexOf(':') >= 0) {
            InetAddress address = host.startsWith("[") && host.endsWith("]")
                    ? decodeIpv6(host, 1, host.length() - 1)
                    : decodeIpv6(host, 0, host.length());
            if (address == null) {
                return null;
            }
            byte[] bytes = address.getAddress();
            if (bytes.length == 16) {
                return inet6AddressToAscii(bytes);
            }
            if (bytes.length == 4) {
                // An IPv4-mapped IPv6 address.
                return address.getHostAddress();
            }
            throw new AssertionError("Invalid IPv6 address: '" + host + "'");
        }
        try {
            String result = IDN.toASCII(host).toLowerCase(Locale.US);
            if (result.isEmpty()) {
                return null;
            }
            return containsInvalidHostnameAsciiCodes(result) ? null : result;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean containsInvalidHostnameAsciiCodes(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
                return true;
            }
        }
        return false;
    }

    private static InetAddress decodeIpv6(String input, int pos, int limit) {
        byte[] address = new byte[16];
        int b = 0;
        int compress = -1;
        int groupOffset = -1;
        int i = pos;
        while (i < limit) {
            if (b == address.length) {
                return null; // Too many groups.
            }
            if (i + 2 <= limit && input.startsWith("::", i)) {
                // The "::" compression, allowed once anywhere.
                if (compress != -1) {
                    return null;
                }
                i += 2;
                b += 2;
                compress = b;
                if (i == limit) {
                    break;
                }
            } else if (b != 0) {
                if (input.startsWith(":", i)) {
                    i++;
                } else if (input.startsWith(".", i)) {
                    // An IPv4 suffix: reparse the previous group as its first part.
                    if (!decodeIpv4Suffix(input, groupOffset, limit, address, b - 2)) {
                        return null;
                    }
                    b += 2;
                    break;
                } else {
                    return null;
                }
            }
            int value = 0;
            groupOffset = i;
            while (i < limit) {
                int hexDigit = Character.digit(input.charAt(i), 16);
                if (hexDigit == -1) {
                    break;
                }
                value = (value << 4) + hexDigit;
                i++;
            }
            int groupLength = i - groupOffset;
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }
            address[b++] = (byte) ((value >>> 8) & 0xff);
            address[b++] = (byte) (value & 0xff);
        }
        if (b != address.length) {
            if (compress == -1) {
                return null;
            }
            System.arraycopy(address, compress, address, address.length - (b - compress), b - compress);
            Arrays.fill(address, compress, compress + (address.length - b), (byte) 0);
        }
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean decodeIpv4Suffix(String input, int pos, int limit, byte[] address, int addressOffset) {
        int b = addressOffset;
        int i = pos;
        while (i < limit) {
            if (b == address.length) {
                return false;
            }
            if (b != addressOffset) {
                if (input.charAt(i) != '.') {
                    return false;
                }
                i++;
            }
            int value = 0;
            int groupOffset = i;
            while (i < limit) {
                char c = input.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
                if (value == 0 && groupOffset != i) {
                    return false; // A leading zero.
                }
                value = value * 10 + (c - '0');
                if (value > 255) {
                    return false;
                }
                i++;
            }
            if (i == groupOffset) {
                return false;
            }
            address[b++] = (byte) value;
        }
        return b == addressOffset + 4;
    }

    private static String inet6AddressToAscii(byte[] address) {
        // The longest run of zero groups (at least two groups, first one on a tie) becomes "::".
        int longestRunOffset = -1;
        int longestRunLength = 0;
        for (int i = 0; i < address.length; i += 2) {
            int currentRunOffset = i;
            while (i < 16 && address[i] == 0 && address[i + 1] == 0) {
                i += 2;
            }
            int currentRunLength = i - currentRunOffset;
            if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                longestRunOffset = currentRunOffset;
                longestRunLength = currentRunLength;
            }
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < address.length) {
            if (i == longestRunOffset) {
                result.append(':');
                i += longestRunLength;
                if (i == 16) {
                    result.append(':');
                }
            } else {
                if (i > 0) {
                    result.append(':');
                }
                int group = (address[i] & 0xff) << 8 | (address[i + 1] & 0xff);
                result.append(Integer.toHexString(group));
                i += 2;
            }
        }
        return result.toString();
    }
}
