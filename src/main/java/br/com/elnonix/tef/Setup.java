package br.com.elnonix.tef;

import java.util.HashMap;
import java.util.Map;

/**
 * Configurações de um cliente TEF (chaves como "server-ip", "store-id", "terminal-id").
 */
public class Setup extends HashMap<String, Object> {

    public Setup() {
    }

    public Setup(Map<String, Object> map) {
        super(map);
    }

    /**
     * Null when the key is absent; other values are given as their text.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
