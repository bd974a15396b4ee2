/*
 * A plain holder for one backup profile. Both members start non-null, so a reader can fill them in
 * without null checks.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** One profile of a backup file: its fields and its data rows. */
public final class BackupProfile {
    public Fields profile = new Fields();
    /**
     * A profile with no data rows keeps this empty list, never null.
     */
    public List<ProfileDataEntity> dataList = new ArrayList<>();

    /** Profile's fields after id, in its order: uid, name, ... (a..D text), E..H numbers, I..T flags, U..W times, X portalUrl. */
    public static final class Fields {
        public String a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z, A, B, C, D;
        public Integer E, F, G, H;
        public Boolean I, J, K, L, M, N, O, P, Q, R, S, T;
        public Long U, V, W;
        public String X;
    }
}
