package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * Stand-in for the host platform (kd.bos): a combo property (codes stored as strings, with labels).
 */
public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String column, List<ValueMapItem> comboItems) {
        super(name, "combo", column, null, null);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
