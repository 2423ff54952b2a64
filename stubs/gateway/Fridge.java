/*
 * Stand-in for a fridge (client 1036, LWA cut-os-fridge-lwa), a device these machines lack.
 * Its mirror table "data" holds the rows of a JSON data file; db.table.query answers the rows whose
 * date (ms) lies from beginDate to endDate.
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

class Fridge {
    static final String ID = "1036";

    private final JSONArray data;

    Fridge(String dataFile) throws IOException {
        data = JSON.parseArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    JSONObject request(String cmd, JSONObject args) {
        String name = args.getString("name");
        if (!"db.table.query".equals(cmd) || !"data".equals(name)) {
            return Gateway.failure("unknown " + cmd + " on table " + name);
        }
        JSONObject conditions = args.getJSONObject("conditions");
        JSONArray rows = new JSONArray();
        for (Object row : data) {
            long date = ((JSONObject) row).getLongValue("date");
            if (date >= conditions.getLongValue("beginDate") && date <= conditions.getLongValue("endDate")) {
                rows.add(row);
            }
        }
        return Gateway.success(new JSONObject().fluentPut("name", name).fluentPut("rows", rows));
    }
}
