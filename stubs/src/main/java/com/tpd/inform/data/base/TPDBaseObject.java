// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// an object of an array that the data store holds, as its description says
// (object.<n>=<type> <name> [<key>=<value>...]): one class a type, TPDBaseObject for another type.
package com.tpd.inform.data.base;

import java.util.Map;
import java.util.function.Supplier;

public class TPDBaseObject {

    public static class TPDCpg extends TPDBaseObject {
    }

    public static class TPDVolume extends TPDBaseObject {
    }

    public static class TPDHost extends TPDBaseObject {
    }

    public static class TPDVLun extends TPDBaseObject {
    }

    public static class TPDPort extends TPDBaseObject {
    }

    private static final Map<String, Supplier<TPDBaseObject>> TYPES = Map.of("cpg", TPDCpg::new,
            "volume", TPDVolume::new, "host", TPDHost::new, "vlun", TPDVLun::new, "port", TPDPort::new);

    private String name;

    /** The object of a description line: its type, its name, then its settings. */
    public static TPDBaseObject read(String line) {
        String[] fields = line.trim().split("\\s+");
        TPDBaseObject object = TYPES.getOrDefault(fields[0], TPDBaseObject::new).get();
        object.name = fields[1];
        return object;
    }

    public String getName() {
        return name;
    }
}
