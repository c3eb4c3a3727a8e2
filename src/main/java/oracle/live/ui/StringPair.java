/*
 * Mutable key and value strings, both null until set.
 */
package oracle.live.ui;

public class StringPair {
        public String key;
        public String value;
}
