/*
 * Value holder for one notes thread: its name, a selection flag that getAllNotes sets to false,
 * and a date string.
 */
package pe.talrolor.calculatorvault;

public class Note {


    public String threadId;
    public boolean selected;
    public String date;

    public Note(String threadId, boolean selected, String date) {
        this.threadId = threadId;
        this.selected = selected;
        this.date = date;
    }
}
