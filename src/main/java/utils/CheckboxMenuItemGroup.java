package utils;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

//Grupo de itens de menu em que só um fica marcado, como o CheckboxGroup dos Checkbox
public class CheckboxMenuItemGroup implements ItemListener {
    private final List<CheckboxMenuItem> itens = new ArrayList<CheckboxMenuItem>();

    public void add(CheckboxMenuItem item){
        itens.add(item);
        item.addItemListener(this);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only a selection clears the others. Unchecking an item leaves the group with none
        // checked. setState raises no ItemEvent, so this does not recurse.
        if (e.getStateChange() == ItemEvent.SELECTED){
            for (CheckboxMenuItem item : itens) {
                if (item != e.getSource()){
                    item.setState(false);
                }
            }
        }
    }
}
