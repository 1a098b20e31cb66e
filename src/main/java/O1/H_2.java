/*
 * Project parsing loadable (ExoPlayer's ParsingLoadable in the project's form): loads the data at
 * one URI and parses it with a parser. a is the load task id, b the data spec, c the data type
 * reported with its load events, d the data source that counts what was read and keeps the URI
 * actually opened, f the parsed result once load() has finished.
 */
package O1;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.StatsDataSource;

import java.io.IOException;

public final class H_2 implements C_2, Loader.Loadable {

    public final long a;
    public final DataSpec b;
    public final int c;
    public final StatsDataSource d;
    public final ParsingLoadable.Parser e;
    public volatile Object f;

    public H_2(DataSource dataSource, Uri uri, int type, ParsingLoadable.Parser parser) {
        this.a = s1.n.a.getAndIncrement();
        this.b = new DataSpec(uri, DataSpec.FLAG_ALLOW_GZIP);
        this.c = type;
        this.d = new StatsDataSource(dataSource);
        this.e = parser;
    }

    @Override
    public void cancelLoad() {
        // Nothing to do; a load in progress runs to its end.
    }

    @Override
    public void load() throws IOException {
        d.resetBytesRead();
        DataSourceInputStream inputStream = new DataSourceInputStream(d, b);
        try {
            inputStream.open();
            Uri uri = d.getUri();
            f = e.parse(uri != null ? uri : b.uri, inputStream);
        } finally {
            inputStream.close();
        }
    }
}
