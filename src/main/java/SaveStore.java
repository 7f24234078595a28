import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saves records in named record stores. Each call opens the store and closes it again, so a
 * store can be deleted at any time. Record store failures are swallowed.
 */
public final class SaveStore
{
    /**
     * Writes data as record id of the store, creating the store if needed. An existing record is
     * replaced; otherwise the data is added, which gives id 1 in a new store.
     */
    public static void write(String store, int id, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            // Passing true creates the store when it is missing, so a first write needs no setup.
            rs = RecordStore.openRecordStore(store, true);
            try
            {
                // setRecord throws InvalidRecordIDException for an id the store lacks. addRecord
                // then takes the store's next free id, which need not equal id.
                rs.setRecord(id, data, 0, data.length);
            }
            catch (InvalidRecordIDException e)
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException e)
        {
        }
        // Runs after the catch, so the store is closed on failure too. rs is still null when the
        // open itself failed.
        close(rs);
    }

    /** Returns record id of the store, or null when the store or the record does not exist. */
    public static byte[] read(String store, int id)
    {
        RecordStore rs = null;
        byte[] data = null;
        try
        {
            // Passing false does not create the store, so a missing store throws and data stays
            // null.
            rs = RecordStore.openRecordStore(store, false);
            data = rs.getRecord(id);
        }
        catch (RecordStoreException e)
        {
        }
        close(rs);
        return data;
    }

    /** Deletes the whole store; a store that does not exist is ignored. */
    public static void delete(String store)
    {
        try
        {
            RecordStore.deleteRecordStore(store);
        }
        catch (RecordStoreException e)
        {
        }
    }

    private static void close(RecordStore rs)
    {
        if (rs == null)
        {
            return;
        }
        try
        {
            // Each open must be matched by a close. RMS will not delete a store that is still
            // open.
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }
}
