/*
 * Holds the current selection mode in one static int shared by the whole process, 0 until set.
 */
package pe.talrolor.calculatorvault.ImageSelect.constants;

public class SelectConfig {
    /**
     * 当前选择模式
     */
    public static int mode;
}
