/*
 * Bundles several unrelated single-method callbacks into one class whose int mode picks the branch
 * each method takes. describe supplies log text. process either queries a SQLite database for the
 * transport contexts that events refer to, or filters campaign messages down to the displayable
 * ones. hasText checks an installation result for a non-empty id and token. Shared instances for
 * modes 0 to 5 are built once in the static initializer and handed out wherever one of the
 * interfaces is expected.
 */
package app.media;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.smartlook.sdk.smartlook.SmartlookBase;
import com.smartlook.sdk.smartlook.SmartlookSegmentIntegration;

import enums.EnumIndex;
import eventdb.EventDatabase;
import functions.Check;
import functions.Mapper;
import helpers.CursorMappers;
import identity.InstallationResult;
import logging.WireframeLogger;
import maybes.EmptyMaybe;
import maybes.JustMaybe;
import messaging.CampaignMessage;
import reactive.MaybeValue;
import util.FloatConverter;

public final class ContextQueryTask implements WireframeLogger.MessageProvider, EventDatabase.Step, Mapper, Check {
    public static final ContextQueryTask LOG_BUFFERS_CHANGED;
    public static final ContextQueryTask QUERY_CONTEXTS;
    public static final ContextQueryTask LOG_FILTERED;
    public static final ContextQueryTask MODE_3;
    public static final ContextQueryTask MODE_4;
    public static final ContextQueryTask MODE_5;
    /**
     * Fixed at construction; a value with no case of its own falls to each switch's default
     * branch.
     */
    public final int mode;

    @Override
    public String describe() {
        // Only mode 0 has fixed text; mode 4 and every other mode take their text from the
        // delegated calls.
        switch (mode) {
            case 0:
                return "Encoder output buffers changed";
            case 4:
                return SmartlookBase.E0();
            default:
                return SmartlookSegmentIntegration.c();
        }
    }

    @Override
    public Object process(Object input) {
        switch (mode) {
            case 1:
                final SQLiteDatabase database = (SQLiteDatabase) input;
                // DISTINCT over the join yields each transport context once, however many events
                // point at it. The query has no placeholders, hence the empty argument array.
                return EventDatabase.withCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]), CursorMappers.TRANSPORT_CONTEXTS);
            case 2:
            default:
                // Reached for mode 2 and for every mode other than 1.
                final CampaignMessage message = (CampaignMessage) input;
                int detailsCase = EnumIndex.ordinalOf(message.getContent().getDetailsCase());
                MaybeValue result;
                // A details case with ordinal 0 to 3 keeps the message, wrapped in a present
                // value. Any other ordinal logs and yields the empty value.
                switch (detailsCase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        result = new JustMaybe<>(message);
                        break;
                    default:
                        FloatConverter.logDebug("Filtering non-displayable message");
                        result = EmptyMaybe.INSTANCE;
                        break;
                }

                return result;
        }
    }

    @Override
    public boolean hasText(Object input) {
        InstallationResult candidate = (InstallationResult) input;

        // TextUtils.isEmpty counts null as empty, so a null id or a null token value also gives
        // false.
        return !TextUtils.isEmpty(candidate.getId()) && !TextUtils.isEmpty(candidate.getToken().getValue());
    }

    static {
        LOG_BUFFERS_CHANGED = new ContextQueryTask(0);
        QUERY_CONTEXTS = new ContextQueryTask(1);
        LOG_FILTERED = new ContextQueryTask(2);
        MODE_3 = new ContextQueryTask(3);
        MODE_4 = new ContextQueryTask(4);
        MODE_5 = new ContextQueryTask(5);
    }

    public ContextQueryTask(int mode) {
        this.mode = mode;
    }
}
