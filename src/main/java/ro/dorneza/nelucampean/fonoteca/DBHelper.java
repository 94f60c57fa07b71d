/*
 * Opens the SQLite file through ORMLite, creates the playlist and piece tables when the file is
 * first made, and hands out one cached DAO per table whose calls throw unchecked exceptions
 * instead of SQLException.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: the playlist and the cache of catalogue pieces.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "fonoteca.db";
    /**
     * SQLite calls onUpgrade only when this is higher than the version stored in an existing file;
     * onCreate runs only when no file exists yet.
     */
    private static final int DATABASE_VERSION = 1;

    private RuntimeExceptionDao<PlaylistItem, Integer> playlistItemDao;
    private RuntimeExceptionDao<Piesa, Integer> piesaDao;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure is rethrown unchecked, so opening the database fails rather than going on
            // without the tables.
            TableUtils.createTable(connectionSource, PlaylistItem.class);
            TableUtils.createTable(connectionSource, Piesa.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public RuntimeExceptionDao<PlaylistItem, Integer> getPlaylistItemDataDao() {
        // Built on the first call and kept in the field for later calls.
        if (playlistItemDao == null) playlistItemDao = getRuntimeExceptionDao(PlaylistItem.class);
        return playlistItemDao;
    }

    public RuntimeExceptionDao<Piesa, Integer> getPiesaDataDao() {
        if (piesaDao == null) piesaDao = getRuntimeExceptionDao(Piesa.class);
        return piesaDao;
    }
}
