package com.valmenex.terminal;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class KeyMapper {

    private static HashMap<TerminalKey, char[]> sequences = new HashMap<TerminalKey, char[]>();

    static {
        registerSequences();
    }

    private static void registerSequences() {
        register(TerminalKey.Key_Esc, (char) 0x1b);

        register(TerminalKey.Key_UpArrow,   (char) 0x1b, '[', 'A');
        register(TerminalKey.Key_DownArrow,   (char) 0x1b, '[', 'B');
        register(TerminalKey.Key_RightArrow,   (char) 0x1b, '[', 'C');
        register(TerminalKey.Key_LeftArrow, (char) 0x1b, '[', 'D');

        register(TerminalKey.Key_UpArrow_APP,   (char) 0x1b, 'O', 'A');
        register(TerminalKey.Key_DownArrow_APP,   (char) 0x1b, 'O', 'B');
        register(TerminalKey.Key_RightArrow_APP,   (char) 0x1b, 'O', 'C');
        register(TerminalKey.Key_LeftArrow_APP, (char) 0x1b, 'O', 'D');

        register(TerminalKey.Key_F1, (char) 0x1b, 'O', 'P');
        register(TerminalKey.Key_F2, (char) 0x1b, 'O', 'Q');
        register(TerminalKey.Key_F3, (char) 0x1b, 'O', 'R');
        register(TerminalKey.Key_F4, (char) 0x1b, 'O', 'S');

        register(TerminalKey.Key_F5_XTERM,  (char) 0x1b, '[', '1', '5', '~');
        register(TerminalKey.Key_F6_XTERM,  (char) 0x1b, '[', '1', '7', '~');
        register(TerminalKey.Key_F7_XTERM,  (char) 0x1b, '[', '1', '8', '~');
        register(TerminalKey.Key_F8_XTERM,  (char) 0x1b, '[', '1', '9', '~');
        register(TerminalKey.Key_F9_XTERM,  (char) 0x1b, '[', '2', '0', '~');
        register(TerminalKey.Key_F10_XTERM, (char) 0x1b, '[', '2', '1', '~');
        register(TerminalKey.Key_F11_XTERM, (char) 0x1b, '[', '2', '3', '~');
        register(TerminalKey.Key_F12_XTERM, (char) 0x1b, '[', '2', '4', '~');

        register(TerminalKey.Key_F13_XTERM, (char) 0x1b, '[', '1', '1', ';', '2', '~');
        register(TerminalKey.Key_F14_XTERM, (char) 0x1b, '[', '1', '2', ';', '2', '~');
        register(TerminalKey.Key_F15_XTERM, (char) 0x1b, '[', '1', '3', ';', '2', '~');
        register(TerminalKey.Key_F16_XTERM, (char) 0x1b, '[', '1', '4', ';', '2', '~');
        register(TerminalKey.Key_F17_XTERM, (char) 0x1b, '[', '1', '5', ';', '2', '~');
        register(TerminalKey.Key_F18_XTERM, (char) 0x1b, '[', '1', '7', ';', '2', '~');
        register(TerminalKey.Key_F19_XTERM, (char) 0x1b, '[', '1', '8', ';', '2', '~');
        register(TerminalKey.Key_F20_XTERM, (char) 0x1b, '[', '1', '9', ';', '2', '~');
        register(TerminalKey.Key_F21_XTERM, (char) 0x1b, '[', '2', '0', ';', '2', '~');
        register(TerminalKey.Key_F22_XTERM, (char) 0x1b, '[', '2', '1', ';', '2', '~');
        register(TerminalKey.Key_F23_XTERM, (char) 0x1b, '[', '2', '3', ';', '2', '~');
        register(TerminalKey.Key_F24_XTERM, (char) 0x1b, '[', '2', '4', ';', '2', '~');

        register(TerminalKey.Key_F5_VT100,  (char) 0x1b, 'O', 't');
        register(TerminalKey.Key_F6_VT100,  (char) 0x1b, 'O', 'u');
        register(TerminalKey.Key_F7_VT100,  (char) 0x1b, 'O', 'v');
        register(TerminalKey.Key_F8_VT100,  (char) 0x1b, 'O', 'l');
        register(TerminalKey.Key_F9_VT100,  (char) 0x1b, 'O', 'w');
        register(TerminalKey.Key_F10_VT100, (char) 0x1b, 'O', 'x');

        register(TerminalKey.Key_Page_Up, (char) 0x1b, '[', '5', '~');
        register(TerminalKey.Key_Page_Down, (char) 0x1b, '[', '6', '~');
        register(TerminalKey.Key_Home, (char) 0x1b, '[', 'H');
        register(TerminalKey.Key_End, (char) 0x1b, '[', 'F');
        register(TerminalKey.Key_Home_APP, (char) 0x1b, 'O', 'H');
        register(TerminalKey.Key_End_APP, (char) 0x1b, 'O', 'F');
        register(TerminalKey.Key_Insert, (char) 0x1b, '[', '2', '~');
        register(TerminalKey.Key_Delete, (char) 0x1b, '[', '3', '~');

        register(TerminalKey.Key_BackSpace, (char) 0x7f);
    }

    private static void register(TerminalKey key, char... seq) {
        char[] arr = new char[seq.length];
        int i = 0;
        for (char chr : seq) {
            arr[i] = chr;
            i++;
        }
        sequences.put(key, arr);
    }

    public static char getControlChar(char keyChar) {
        char lowerCase = (char)Character.toUpperCase(keyChar);
        if (lowerCase <= '_' && lowerCase >= '@') {
            keyChar = (char)(lowerCase - '@');
        } else {
            switch (keyChar) {
                case ' ':
                case '2':
                    keyChar = 0;
                    break;
                case '`':
                case '~':
                    keyChar = 0x1e;
                    break;
                case '?':
                case '7':
                    keyChar = 0x7f;
                    break;
            }
        }
        return keyChar;
    }

    public static char toChar(int keyCode, KeyEvent event) throws UnsupportedEncodingException {
        char sourceChar;
        KeyCharacterMap keyCharMap = KeyCharacterMap.load(event.getDeviceId());
        int c;
        int metaState = event.getMetaState();

        // Drop Alt when a side-specific Alt key is held, and always drop Ctrl and Meta
        if((metaState & ~KeyEvent.META_ALT_MASK) != (metaState & ~KeyEvent.META_ALT_ON)) {
            metaState = metaState & (~KeyEvent.META_ALT_MASK);
        }
        metaState = metaState & (~KeyEvent.META_CTRL_MASK);
        metaState = metaState & (~KeyEvent.META_META_MASK);

        c = keyCharMap.get(keyCode, metaState);

        if (c != 0) {
            sourceChar = (char) c;
        } else {
            byte[] bytes = event.getCharacters().getBytes();
            String enc;
            enc = new String(bytes, "ASCII");
            if (enc.length() > 0) {
                sourceChar = enc.toCharArray()[0];
            } else {
                sourceChar = '\u0000';
            }
        }
        return sourceChar;
    }

    public static char[] getSequence(TerminalKey key) {
        return sequences.get(key);
    }
}
