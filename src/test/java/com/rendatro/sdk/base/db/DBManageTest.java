package com.rendatro.sdk.base.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.bean.ProbeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBManageTest extends StaticReset {

    /**
     * Holds one field of each type DBManage maps; id comes first, so it is the key.
     */
    public static class Kinds {
        long id; int i; Integer bi; String s; long l; Long bl; float f; Float bf; double d; Double bd;
        boolean b; Boolean bb; byte by; Byte bby; short sh; Short bsh; char c; Character bc; byte[] blob;
    }

    /**
     * The key is probeId, not the first field: it is the first field whose name contains id; valid
     * also contains it, but only the first such field becomes the key. The no-argument constructor
     * is there for rows read back by DBManage.
     */
    public static class Keyed {
        String name; int probeId; boolean valid;

        public Keyed() {
        }

        Keyed(String name, int probeId) {
            this.name = name;
            this.probeId = probeId;
        }
    }

    /**
     * DBManage is a singleton, so every test works on the same instance.
     */
    private final DBManage db = DBManage.getInstance();

    @Test
    public void storesTheAppsBeansAsTheScreensDo() {
        DeviceBean device = new DeviceBean();
        device.setId(1734440000123L);
        device.setName("BBQ F0");
        device.setMac("C0:11:22:33:44:55");
        device.setBattery(90);
        device.setUnit(true);
        device.setDeviceType(4);
        device.setVersionCode(12);
        device.setFirmware("1.2");
        // Saving again with the same id replaces the row, so one device is left with battery 40.
        db.save(device);
        device.setBattery(40);
        db.save(device);
        List<DeviceBean> devices = db.findAll(DeviceBean.class);
        assertEquals(1, devices.size());
        assertEquals("BBQ F0 40 4 12", devices.get(0).getName() + " " + devices.get(0).getBattery() + " "
                + devices.get(0).getDeviceType() + " " + devices.get(0).getVersionCode());
        // The boolean unit is stored as 1 in its bit column, which the raw query shows as text.
        assertEquals("1734440000123 C0:11:22:33:44:55 1 1.2", rows("select id, mac, unit, firmware from DeviceBean"));

        List<Object> probes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ProbeBean p = new ProbeBean();
            p.setId(i);
            p.setIcon(i);
            probes.add(p);
        }
        db.saveArray(probes);
        ProbeBean beef = new ProbeBean();
        beef.setId(2);
        beef.setDegreeName("Beef");
        beef.setSetMaxTemp(630);
        beef.setStart(true);
        // update matches on id 2 alone and returns 1 changed row; row 3 keeps its icon of 3.
        assertEquals(1, db.update(beef));
        List<ProbeBean> stored = db.findAll(ProbeBean.class);
        assertEquals(4, stored.size());
        assertEquals("Beef 630 true", stored.get(2).getDegreeName() + " " + stored.get(2).getSetMaxTemp() + " " + stored.get(2).isStart());
        assertEquals(3, stored.get(3).getIcon());

        List<Object> degrees = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            DegreeBean d = new DegreeBean();
            d.setId(i);
            d.setDefault(true);
            degrees.add(d);
        }
        db.saveArray(degrees);
        DegreeBean preset = new DegreeBean();
        preset.setId(1734440000999L);
        preset.setDegreeName("Brisket");
        preset.setRange(true);
        preset.setMaxTemp(930);
        preset.setMinTemp(-45);
        preset.setTempOrTimer(true);
        db.save(preset);
        List<DegreeBean> all = db.findAll(DegreeBean.class);
        // The three defaults (ids 0 to 2) come back first and the preset with the large id is at
        // index 3.
        assertEquals(4, all.size());
        DegreeBean back = all.get(3);
        assertEquals("1734440000999 Brisket true 930 -45 false", back.getId() + " " + back.getDegreeName() + " "
                + back.isRange() + " " + back.getMaxTemp() + " " + back.getMinTemp() + " " + back.isDefault());
        // delete by key returns 1 row removed; deleteTableData then empties the table, so saving
        // two of the defaults leaves exactly 2.
        assertEquals(1, db.delete(preset));
        db.deleteTableData(DegreeBean.class);
        db.saveArray(degrees.subList(0, 2));
        assertEquals(2, db.findAll(DegreeBean.class).size());

        db.deleteTableData(DeviceBean.class);
        db.deleteTableData(ProbeBean.class);
        assertTrue(db.findAll(DeviceBean.class).isEmpty());
        assertTrue(db.findAll(ProbeBean.class).isEmpty());
    }

    @Test
    public void everyFieldTypeGetsItsColumnAndComesBackUnchanged() throws Exception {
        db.createTable(Kinds.class);
        // Every integral type (int, long, byte, short, char and their boxes) maps to integer,
        // float and double keep their own names, boolean maps to bit, String to text and byte[] to
        // blob.
        assertEquals("id:integer:pk i:integer bi:integer s:text l:integer bl:integer f:float bf:float d:double "
                        + "bd:double b:bit bb:bit by:integer bby:integer sh:integer bsh:integer c:integer bc:integer blob:blob",
                columns("Kinds"));
        Kinds k = new Kinds();
        // The values sit at type limits and use non-ASCII text so any narrowing or encoding loss
        // changes the dump.
        k.id = 1L << 40;
        k.i = Integer.MIN_VALUE;
        k.bi = -7;
        k.s = "Rind 63 °C ü";
        k.l = Long.MIN_VALUE;
        k.bl = Long.MAX_VALUE;
        k.f = -0.1f;
        k.bf = 3.5f;
        k.d = Math.PI;
        k.bd = -1e300;
        k.b = true;
        k.bb = false;
        k.by = -128;
        k.bby = 127;
        k.sh = Short.MIN_VALUE;
        k.bsh = Short.MAX_VALUE;
        k.c = '\u20ac';
        k.bc = 'A';
        k.blob = new byte[]{0x55, (byte) 0xAA, 0};
        db.save(k);
        List<Kinds> back = db.findAll(Kinds.class);
        assertEquals(1, back.size());
        assertEquals(dump(k), dump(back.get(0)));

        Kinds unset = new Kinds();
        unset.id = 2;
        // A batch whose second object leaves every boxed, String and array field null returns -1,
        // and the row count stays 1, so that object is not stored.
        assertEquals(-1, db.saveArray(Arrays.<Object>asList(k, unset)));
        assertEquals(1, db.findAll(Kinds.class).size());
    }

    @Test
    public void firstFieldHoldingIdIsTheKeyOfReplaceUpdateAndDelete() {
        db.createTable(Keyed.class);
        // probeId carries the key although name is declared first.
        assertEquals("name:text probeId:integer:pk valid:bit", columns("Keyed"));
        db.save(new Keyed("a", 3));
        db.save(new Keyed("b", 3));
        db.save(new Keyed("c", 4));
        // Saving b with key 3 replaced a, and valid false is stored as 0.
        assertEquals("b 3 0\nc 4 0", rows("select * from Keyed"));
        assertEquals(1, db.update(new Keyed("c2", 4)));
        // Updating a key with no row changes nothing and returns 0.
        assertEquals(0, db.update(new Keyed("x", 9)));
        // Only the key counts for delete; the name ? matches nothing stored.
        assertEquals(1, db.delete(new Keyed("?", 3)));
        assertEquals("c2 4 0", rows("select * from Keyed"));
    }

    @Test
    public void upgradeFromVersionOneAddsTimerAlarmingAndKeepsTheRows() {
        // Writes a version-1 file by hand before the first DBManage call in this test, so that
        // call finds user_version 1 and runs the upgrade.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("thermometer.db"), null);
        v1.execSQL("create table ProbeBean (id integer primary key, icon integer, degreeName text, setMaxTemp integer, "
                + "setMinTemp integer, temp integer, tempSort integer, isAlarming bit, isAlarmDegree bit, isAlarmTime bit, "
                + "isBarHasTempOrTimer integer, setStatus integer, degreeIcon integer, isDefaultDegree bit, isMinTemp bit, "
                + "isStart bit, timer integer, timerRunningTime integer)");
        v1.execSQL("create table DeviceBean (id integer primary key, name text, mac text, battery integer, unit bit, "
                + "deviceType integer, versionCode integer, firmware text)");
        v1.execSQL("insert into ProbeBean (id, degreeName, setMaxTemp, isStart, timer) values (1, 'Pork', 710, 1, 900)");
        v1.execSQL("insert into DeviceBean (id, name, mac, deviceType) values (7, 'BBQ F0', 'C0:11:22:33:44:55', 2)");
        v1.setVersion(1);
        v1.close();

        List<ProbeBean> probes = db.findAll(ProbeBean.class);
        assertEquals(1, probes.size());
        ProbeBean p = probes.get(0);
        assertEquals("1 Pork 710 true 900", p.getId() + " " + p.getDegreeName() + " " + p.getSetMaxTemp() + " " + p.isStart() + " " + p.getTimer());
        assertFalse(p.isTimerAlarming());
        // After the upgrade the file is at version 2, and isTimerAlarming is added as the last
        // column.
        assertEquals("2", rows("pragma user_version"));
        assertTrue(columns("ProbeBean").endsWith(" isTimerAlarming:bit"));
        assertEquals(2, ((DeviceBean) db.findAll(DeviceBean.class).get(0)).getDeviceType());

        // The new column can be written and read back, not only defaulted.
        p.setTimerAlarming(true);
        assertEquals(1, db.update(p));
        assertTrue(((ProbeBean) db.findAll(ProbeBean.class).get(0)).isTimerAlarming());
    }

    private String columns(String table) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                sb.append(sb.length() > 0 ? " " : "").append(c.getString(1)).append(':').append(c.getString(2).toLowerCase())
                        .append(c.getInt(5) == 1 ? ":pk" : "");
            }
        }
        return sb.toString();
    }

    private String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                sb.append(sb.length() > 0 ? "\n" : "");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read with getString, so numbers and bits show as their
                    // decimal text.
                    sb.append(i > 0 ? " " : "").append(c.getString(i));
                }
            }
        }
        return sb.toString();
    }

    private static String dump(Object o) throws IllegalAccessException {
        StringBuilder sb = new StringBuilder();
        for (Field f : o.getClass().getDeclaredFields()) {
            // The fields of Kinds are package-private and in this test's package, so f.get reads
            // them without setAccessible.
            Object v = f.get(o);
            // Byte arrays are printed by content, so two equal arrays compare equal in the dump.
            sb.append(f.getName()).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v) : v).append(' ');
        }
        return sb.toString();
    }
}
