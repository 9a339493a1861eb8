// Stand-in of the host platform's main entity type: the type of a bill or base data, named by its entity id.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
