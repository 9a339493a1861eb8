// Replacement of the kd.macc.cad module's Keycol: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.dto;

/** A calculation key of a cost object: its id (cad_calckeycol id) and its text. */
public class Keycol {
    private final long id;
    private final String keycol;

    public Keycol(long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    /** The key's id. Reads no entity. */
    public long getId() {
        return id;
    }

    /** The key's text. Reads no entity. */
    public String getKeycol() {
        return keycol;
    }
}
