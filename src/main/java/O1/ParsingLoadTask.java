/*
 * Project parsing loadable (ExoPlayer's ParsingLoadable in the project's form): loads the data at
 * one URI and parses it with a parser: the load task id, the data spec, the data type reported
 * with its load events, the data source that counts what was read and keeps the URI actually
 * opened, and the parsed result once load() has finished.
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

public final class ParsingLoadTask implements LoadTask, Loader.Loadable {

    public final long loadTaskId;
    public final DataSpec dataSpec;
    public final int type;
    public final StatsDataSource dataSource;
    public final ParsingLoadable.Parser parser;
    public volatile Object result;

    public ParsingLoadTask(DataSource dataSource, Uri uri, int type, ParsingLoadable.Parser parser) {
        this.loadTaskId = s1.LoadEventInfo.idSource.getAndIncrement();
        this.dataSpec = new DataSpec(uri, DataSpec.FLAG_ALLOW_GZIP);
        this.type = type;
        this.dataSource = new StatsDataSource(dataSource);
        this.parser = parser;
    }

    @Override
    public void cancelLoad() {
        // Nothing to do; a load in progress runs to its end.
    }

    @Override
    public void load() throws IOException {
        dataSource.resetBytesRead();
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            inputStream.open();
            Uri uri = dataSource.getUri();
            result = parser.parse(uri != null ? uri : dataSpec.uri, inputStream);
        } finally {
            inputStream.close();
        }
    }
}
