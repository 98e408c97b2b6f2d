package crypto;

/**
 * The original hid its strings here. Nothing is decoded: the data comes back unchanged.
 */
public class Decryptor {
    /**
     * key is ignored, and data is returned itself, null included.
     */
    public static String decrypt(String data, String key) {
        return data;
    }
}
