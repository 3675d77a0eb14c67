/*
 * Pairs a status id with its name: getId supplies the id a saved action sends, while toString
 * gives the name the spinner shows.
 */
package ziad.alex.alexa.crm.alexacrm;

/**
 * One client status from statues.php. The status spinner's adapter shows it through toString,
 * so the spinner lists the names.
 */
public class Status {

    private final String id;
    private final String name;

    public Status(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
