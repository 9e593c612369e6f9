/*
 * Builds and sends telnet subnegotiation payloads on a shared TelnetClient: the user name through
 * NEW-ENVIRON and the window size through NAWS. Both senders do nothing while the session is null
 * or unavailable, and I/O failures are printed rather than thrown.
 */
package com.valmenex.terminal.transport.telnet;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.apache.commons.net.telnet.TelnetClient;

final class TelnetNegotiator {
    private TelnetClient session;

    TelnetNegotiator(TelnetClient s) {
        session = s;
    }

    void sendUser(String username) {
        if (session != null && session.isAvailable() && !TextUtils.isEmpty(username)) {
            try {
                session.sendSubnegotiation(buildUserOption("USER", username));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Layout: option code, two zero entries, the key's bytes, a 1 separator, then the value's
     * bytes, all in the default charset. For key "USER" and value "admin" the array has 3 + 4 + 1
     * + 5 = 13 entries.
     */
    private int[] buildUserOption(String key, String value) {
        int[] data = new int[3 + key.getBytes().length + 1 + value.getBytes().length];
        // NEW-ENVIRON option code
        data[0] = 39;
        data[1] = 0;
        data[2] = 0;
        int i = 3;
        for (; i < 3 + key.getBytes().length; ++i) {
            data[i] = key.getBytes()[i-3];
        }
        data[i] = 1;
        ++i;
        for (int j = 0; j < value.getBytes().length; ++j) {
            data[i+j] = value.getBytes()[j];
        }
        return data;
    }

    boolean sendWindowSize(int width, int height) {
        if (session == null || !session.isAvailable() || width <= 0 || height <= 0) {
            return false;
        }
        Log.d("Telnet Negotiation", String.format("Start Window Size Negotiation: width = %d, height = %d", width, height));
        try {
            session.sendSubnegotiation(buildWindowSizeOption(width, height));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private int[] buildWindowSizeOption(int width, int height) {
        // Packs width into the high 16 bits and height into the low 16, so 80 by 24 becomes
        // 0x00500018 and the payload [31, 0, 80, 0, 24].
        int windowSize = (width << 16) + height;

        int size = 5;

        // A data byte equal to 255 must be sent twice, so each such byte adds one slot.
        if (width % 256 == 255)
            ++size;
        if (width / 256 == 255)
            ++size;
        if (height % 256 == 255)
            ++size;
        if (height / 256 == 255)
            ++size;

        int[] data = new int[size];

        // NAWS option code
        data[0] = 31;

        final int MASK = 0xff000000;
        int mask = MASK;
        int shift = 24;
        // Walks the four bytes from high to low; >>> is needed because the starting mask has the
        // sign bit set. Width 255 with height 24 yields [31, 0, 255, 255, 0, 24], the doubled byte
        // skipping one slot.
        for (int i = 1; i < size; ++i) {
            data[i] = (mask & windowSize) >>> shift;
            if (data[i] == 255) {
                data[i+1] = 255;
                ++i;
            }
            mask >>>= 8;
            shift -= 8;
        }

        return data;
    }

}
