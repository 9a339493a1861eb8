// Stand-in of the host platform's item click listener.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent e) {
    }

    default void beforeItemClick(BeforeItemClickEvent e) {
    }
}
