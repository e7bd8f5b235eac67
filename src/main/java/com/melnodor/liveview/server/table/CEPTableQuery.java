package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.AbstractTupleEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DeMUXStreamBaseClient;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.qt.runtime.SimpleExpressionCalculatorFactory;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A CEPTableQuery receives the output of a query against a StreamBase table
 * and dispatches it as query events to a listener.
 *
 */
public class CEPTableQuery implements DeMUXStreamBaseClient.DequeueListener {

	/** Logging reference. */
	private Logger logger = LoggerFactory.getLogger(CEPTableQuery.class);
	/** the query event listener. */
	private QueryEventListener listener;
	/** The table query stream schema. */
	private Schema schema = null;
	/** the data control field index. */
	private int controlFieldIndex;
	/** the contained data tuple field index. */
	private int containedDataFieldIndex;
	/** true for continuous-only queries until the first snapshot end arrives. */
	private boolean waitingForSnapshotEnd = false;
	/** the indexes of all fields, reported as changed on updates. */
	private List<Integer> allChanged;
	/** the logical query source name. */
	private final String logicalName;
	/** the queried table name. */
	private String tableName;
	/** the query model. */
	private final QueryModel queryModel;
	/** the result limit. */
	private int limit;
	/** the query type. */
	private LiveViewQueryType type;

	/** calculator for calculated column queries. */
	private SimpleExprsCalculator sec = null;
	/** copies result tuples into the calculator input tuple. */
	private TupleCopier tupleCopier = null;
	/** the calculator input schema. */
	private Schema tableSchema;
	/** the reusable calculator input tuple. */
	private Tuple tableTuple;
	/** a list of blacklisted functions. */
	private final String blackListedFunctionForCalculatedColumn = Util.getSystemProperty("liveview.calccolumn.blacklist", "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep");

	/**
	 * create a new CEP table query.
	 *
	 * @param logicalName
	 *            the logical name of the query source
	 * @param tableName
	 *            the fully-qualified StreamBase application table
	 * @param listener
	 *            the query results event listener
	 * @param type
	 *            the type of query
	 * @param queryModel
	 *            the query model structure.
	 */
	public CEPTableQuery(String logicalName, String tableName, QueryEventListener listener, LiveViewQueryType type, QueryModel queryModel) {
		this.logicalName = logicalName;
		this.tableName = tableName;
		this.listener = listener;
		this.queryModel = queryModel;
		this.limit = queryModel.getLimit();
		this.type = type;
		if(type == LiveViewQueryType.CONTINUOUS){
			waitingForSnapshotEnd = true;
		}
		if(queryModel.isCalcColumnQuery()){
			// The calculator input is _DeltaMask at index 0 followed by the cataloged table's
			// fields, hence one more than the table's field count.
			final int fieldCount = queryModel.getCatalogedTable().getSchema(false).getFieldCount()+1;
			Schema.Field[] finalFields = new Schema.Field[fieldCount];
			finalFields[0] = new Schema.Field("_DeltaMask", CompleteDataType.forBlob());
			int i = 1;
			for(Schema.Field f : queryModel.getCatalogedTable().getSchema(false).getFields()){
				finalFields[i++] = f;
			}
			tableSchema = new Schema(null, finalFields);

			sec = SimpleExpressionCalculatorFactory.createCacheCalculator(queryModel.getProjection(), tableSchema, tableSchema.getFieldCount(), blackListedFunctionForCalculatedColumn);
			tableTuple = tableSchema.createTuple();

		}
		buildAllChanged(queryModel.getSchema().getFieldCount());
	}

	@Override
	public void consume(DequeueResult result) {
		if (schema == null) {
			setSchema(result.getSchema());
		}
		try {
			for (Tuple tuple : result) {
				int control = tuple.getInt(controlFieldIndex);
				switch (control) {
				case 1: { // begin snapshot
					// A continuous-only query ignores the snapshot. Its begin and rows are dropped
					// and its first end is swallowed, after which live events flow.
					if (!waitingForSnapshotEnd) {
						// Each snapshot restarts the limit count.
						limit = queryModel.getLimit();
						new BeginSnapshotEvent(this).dispatch(listener);
					}
					break;
				}
				case 2: { // end snapshot
					if (waitingForSnapshotEnd) {
						waitingForSnapshotEnd = false;
					} else {
						new EndSnapshotEvent(this).dispatch(listener);
					}
					break;
				}
				case 3: { // snapshot tuple
					if (!waitingForSnapshotEnd) {
						// A negative limit means no limit. Otherwise each add counts down. With a
						// limit of 2, the third tuple finds 0, gets an exception event and is
						// still sent; limit is then -1 and no later tuple is checked.
						if (limit >= 0 && limit-- == 0) {
							new QueryExceptionEvent(this, LiveViewExceptionType.SNAPSHOT_OVER_LIMIT.error())
							.dispatch(listener);
						}
						// Event keys are 0 because this stream gives no row IDs.
						new TupleAddedEvent(this, 0L, getResultTuple(tuple.getTuple(containedDataFieldIndex)), queryModel)
						.dispatch(listener);
					}
					break;
				}
				case 4: { // live insert
					if (limit >= 0 && limit-- == 0) {
						new QueryExceptionEvent(this, LiveViewExceptionType.UPDATE_OVER_LIMIT.error())
						.dispatch(listener);
					}
					new TupleAddedEvent(this, 0L, getResultTuple(tuple.getTuple(containedDataFieldIndex)), queryModel)
					.dispatch(listener);
					break;
				}
				case 5: { // live update
					// The stream carries no previous values, so every field is reported as
					// changed.
					AbstractTupleEvent tupleUpdatedEvent = new TupleUpdatedEvent(this, 0L, getResultTuple(tuple.getTuple(containedDataFieldIndex)), allChanged, queryModel);
					tupleUpdatedEvent.dispatch(listener);
					break;
				}
				case 6: { // live delete
					// A delete with no contained tuple marks a table reset. The limit restarts
					// and, except for continuous-only queries, an empty snapshot is sent.
					if (tuple.isNull(containedDataFieldIndex)){ // true when the table reset
						limit = queryModel.getLimit();
						if (this.type != LiveViewQueryType.CONTINUOUS) {
							new BeginSnapshotEvent(this).dispatch(listener);
							new EndSnapshotEvent(this).dispatch(listener);
						}
						break;
					}
					// A deleted row frees one slot under the limit.
					if (limit >= 0){
						limit++;
					}
					TupleRemovedEvent tupleRemovedEvent = new TupleRemovedEvent(this, 0L, getResultTuple(tuple.getTuple(containedDataFieldIndex)), queryModel);
					tupleRemovedEvent.dispatch(listener);
					break;
				}
				default: {
					// This is caught below, logged and sent to the listener as an exception event,
					// and the remaining tuples of this result are not processed.
					throw new RuntimeException("Bad data from a Table stream!");
				}
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			new QueryExceptionEvent(this, LiveViewExceptionType.UNEXPECTED.error(e, e.getLocalizedMessage()))
			.dispatch(listener);
		}
	}

	/**
	 * compute the calculated columns for a result tuple, if the query has any.
	 * @param tuple the input result tuple.
	 * @return the query response tuple
	 * @throws TupleException Tuple processing error
	 * @throws EvalException calculated column evaluation error
	 * @throws CloneNotSupportedException unexpected tuple copy error
	 */
	private Tuple getResultTuple(Tuple tuple) throws TupleException, EvalException, CloneNotSupportedException {
		if(!this.queryModel.isCalcColumnQuery()){
			return tuple;
		}
		if(tupleCopier == null){
			// The copier is built from the first result tuple's schema and reused, so later tuples
			// are expected to share that schema.
			tupleCopier = new TupleCopier(tuple.getSchema(), tableSchema, false);
		}
		// tableTuple is reused for every row, so each result depends on the copy just made into
		// it.
		tupleCopier.copyTuple(tuple, tableTuple);
		return sec.calculateWithTuple(tableTuple);
	}

	/**
	 * notify the listener that the queried table is shutting down.
	 */
	public void connectionClosed() {
		// Let client know that table it is querying is going down
		LiveViewException e = LiveViewExceptionType.TABLE_IS_SHUTTING_DOWN.error(tableName);
		QueryExceptionEvent ex = new QueryExceptionEvent(this, e);
		ex.dispatch(listener);
	}


	/**
	 * set a reference to the tuple schema.
	 * @param schema the input schema.
	 */
	public synchronized void setSchema(Schema schema) {
		// Only the first schema is kept, and the field indexes are resolved from it once.
		if (this.schema == null) {
			this.schema = schema;
			this.controlFieldIndex = schema.getFieldIndex("TransferControlField");
			this.containedDataFieldIndex = schema.getFieldIndex("ContainedData");
		}
	}
	/**
	 * construct a new tuple change-list array structure.
	 * @param fieldCount the number of fields in the schema.
	 */
	public void buildAllChanged(int fieldCount) {
		allChanged = new ArrayList<Integer>();
		// For example, a field count of 3 gives [0, 1, 2].
		for (int i = 0; i < fieldCount; i++) {
			allChanged.add(i);
		}
	}

	/**
	 * get the logical name.
	 * @return the logical name.
	 */
	public String getLogicalName() {
		return logicalName;
	}
}
