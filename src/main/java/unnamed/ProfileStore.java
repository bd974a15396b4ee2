/*
 * Reads and writes Profile records through the ProfileDao that the given AppDatabase supplies,
 * running each query as a block passed to DatabaseCalls.perform on that DAO's database. Lookups
 * pass true, false as the two flags and writes pass false, true.
 */
package unnamed;

import com.telvovia.stbemu.core.db.room.AppDatabase;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileStore implements DaoHolder {
    public final ProfileDao dao;

    public ProfileStore(final AppDatabase database) {
        Intrinsics.checkNotNull(database, "database");

        dao = database.profileDao();
    }

    @Override
    public final BaseDao getDao() {
        return dao;
    }

    public final Profile getProfileByUuid(final String uuid) {
        Intrinsics.checkNotNull(uuid, "uuid");
        return (Profile) DatabaseCalls.perform(dao.database, true, false, new StringArgBlock(uuid, 3));
    }

    public final long insertProfile(Profile profile) {
        return ((Number) DatabaseCalls.perform(dao.database, false, true, new ProfileDaoBlock(dao, profile, 0))).longValue();
    }

    public final List getAllProfiles() {
        // The list returned by perform is copied into a new list sorted by SelectorComparator(8).
        return CollectionsKt.sortedWith((List) DatabaseCalls.perform(dao.database, true, false, new SelectorBlock(5)), new SelectorComparator(8));
    }

    public final void updateProfile(final Profile profile) {
        Intrinsics.checkNotNull(profile, "profile");
        ((Number) DatabaseCalls.perform(dao.database, false, true, new ProfileDaoBlock(dao, profile, 1))).intValue();
    }
}
