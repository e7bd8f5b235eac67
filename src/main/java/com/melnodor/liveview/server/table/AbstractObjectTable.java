package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains common code for StreamBase LiveView Server tables. The
 * subclass must match up tuples fields to the getters and setters of the
 * {@code <V>} object.
 * <p>
 * The {@code AbstractObjectTable} class contains four abstract methods that must be implemented by a subclass.
 *  {@link #map(int, Tuple, Object)} maps the fields of a value onto a tuple.
 *<br>{@link #updateMetrics(Object, callerMethod) updateMetrics} is invoked when a value is inserted or deleted
 * and allows for the calculation of accumulated values.
 *<br>{@link #getNaturalKey(Object) getNaturalKey} defines the unique key of a value.
 *<br>{@link #getNaturalKeyField() getNaturalKeyField} names the natural key field.
 * <p>
 * Insert and Update events are triggered by invocations of {@link #upsert(Object) upsert}.<br>
 * Delete events are triggered by invocations of {@link #delete(Object) delete}.<br>
 *
 * @param <V>
 *            generic bean value class containing the data for the table
 *            fields.
 */
public abstract class AbstractObjectTable<V> extends LiveViewQueryLanguageTable implements Table {
	/** Logger reference. */
	private static final Logger LOG = LoggerFactory.getLogger(AbstractObjectTable.class);

	/**
	 * An enumerator for table actions.
	 */
	protected enum callerMethod { INSERT, UPDATE, DELETE }

	/**
	 * A tuple actor interface.
	 */
	public interface Actor {
		/**
		 * Actor is invoked for each tuple in the table. Invoked by {@link AbstractObjectTable#actOnEach(Actor) actOnEach}.
		 *
		 * @param key
		 *           internal ID of the tuple
		 * @param tuple
		 *            input tuple
		 * @return true when the Actor is complete; otherwise false.
		 * @throws Exception
		 *             on error processing a tuple
		 */
		boolean act(Long key, Tuple tuple) throws Exception;
	}

	/**
	 * Maps natural keys to internal row IDs.
	 */
	private final Map<Object, Long> pk = new ConcurrentHashMap<Object, Long>
		(16, 0.9f, 1);
	/**
	 * Table of {@link Tuple} values defined by the associated {@link Schema}.
	 */
	private final Map<Long, Tuple> tuples = new ConcurrentHashMap<Long, Tuple>
		(16, 0.9f, 1);

	/**
	 * Filter listeners keyed by filter predicate.
	 */
	private final Map<String, FilterListeners> listeners =
		new HashMap<String, FilterListeners>();

	/** primary schema of the table. */
	private final Schema schema;

	/** Detailed table description. */
	private String description;

	/** Brief table description. */
	private String shortDescription;

	/**
	 * The next internal ID value to be stored in the CQSInternalID field.
	 */
	private long rowId = 1;

	/**
	 * Create a table with a {@link Schema}.
	 *
	 * @param schema
	 *            schema for the table
	 * @param queryingName
	 * 			  The logical name used to query this table
	 *
	 */
	public AbstractObjectTable(Schema schema, String queryingName) {
		super(queryingName);
		this.schema = schema;
	}

	public final Schema getSchema() {
		return schema;
	}

	/**
	 * Returns the table's natural key value for the natural key field. Each
	 * natural key maps to one tuple in the table, and it is used when creating,
	 * updating, or deleting tuples.
	 *
	 * @param value
	 *            bean of type {@code <V>} value
	 * @return object that will be placed in the field set by
	 *         {@link #getNaturalKeyField()}
	 */
	protected abstract Object getNaturalKey(V value);

	/**
	 * Returns the natural key field name that this table expects.
	 *
	 * @return the natural key field name
	 */
	public abstract String getNaturalKeyField();

	/**
	 * Set all the fields of {@link #schema} with the V value {@code v}.
	 *
	 * @param recNumber
	 *            the record number
	 *
	 * @param t
	 *            tuple {@code t} to fill with data
	 * @param v
	 *            bean of type {@code <V>}
	 */
	protected abstract void map(int recNumber, Tuple t, V v);

	/**
	 * Called when a value is inserted into or deleted from the table.
	 * Do any application-specific processing here.
	 *
	 * @param value
	 *            object being inserted, updated or deleted
	 * @param method
	 *            {@link callerMethod#INSERT}, {@link callerMethod#UPDATE}, or
	 *            {@link callerMethod#DELETE} originating a table event
	 */
	protected abstract void updateMetrics(V value, callerMethod method);

	/**
	 * get the table description.
	 * @return the detailed table description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * set the table description.
	 * @param description  the detailed table description.
	 */
	protected void setDescription(String description) {
		this.description = description;
	}

	/**
	 * get the table short description.
	 * @return the short table description.
	 */
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * set the table short description.
	 * @param description  the brief table description.
	 */
	protected void setShortDescription(String description) {
		this.shortDescription = description;
	}

	@Override
	public TablePublisher
	createPublisher(String tablePubName)
	throws LiveViewException {
		// Rows change only through this class's methods, so no publisher can be created.
		throw LiveViewExceptionType.TABLE_IS_NOT_WRITEABLE.error(schema.getName());
	}

	@Override
	public final synchronized void addListener(QueryEventListener listener,
			LiveViewQueryType type, QueryModel query)
	throws LiveViewException {

		// A time predicate only produces a warning; the query is not rejected.
		if (query.hasTemporalPredicate()) {
			AbstractObjectTable.LOG.warn("Time predicate not supported for table "
					+ query.getTable());
		}

		// Aggregate queries are rejected before any listener is registered.
		if(query.isAggQuery()){
			throw LiveViewExceptionType.TABLE_DOES_NOT_SUPPORT_QUERY.error();
		}

		ProjectionListener projectionListener;
		try {
			// Projection goes from the table schema, to this schema with a blob _DeltaMask field
			// appended, to the query schema. Calculated-column queries evaluate their expressions
			// on the middle schema.
			Schema ischema = SchemaUtil.addFields(schema,
				new Schema.Field("_DeltaMask", CompleteDataType.forBlob()));

			projectionListener = new ProjectionListener(
				query.getSchema(),
				ischema,
				new TupleCopier(schema, ischema, false),
				query.isCalcColumnQuery() ? new LiveViewCalColumnTupleCopier(ischema, ischema, query, Util.getSystemProperty("liveview.calccolumn.blacklist", "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep"))
					: new LiveViewTupleCopier(ischema, ischema, query.getSchema()),
				listener, query
			);
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		}
		try {
			// A query without a predicate gets "1=1", which matches every row. All such queries
			// share one filter group.
			String modifiedFilter = query.hasPredicate() ?
				query.getPredicate() :
				"1=1";
			final Filter filter = new Filter(modifiedFilter, schema);
			// Only queries with a continuous part are registered for later events; a snapshot-only
			// query just reads the current rows. Listeners with identical predicate text share one
			// Filter.
			if( type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS
					|| type == LiveViewQueryType.CONTINUOUS ){
				if (listeners.containsKey(modifiedFilter)) {
					listeners.get(modifiedFilter).projectionListeners.add(projectionListener);
				} else {
					listeners.put(modifiedFilter, new FilterListeners(filter, projectionListener));
				}
			}

			final boolean[] limitFlag = new boolean [] {false};
			// Registration above uses the type argument, while the snapshot here uses the query
			// model's own type.
			if (query.getQueryType() == LiveViewQueryType.SNAPSHOT
					|| query.getQueryType() == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS)
			{
				new BeginSnapshotEvent(this).dispatch(projectionListener.listener);
				actOnEach(new Actor() {
					int rowCnt = 1;
					@Override
					public boolean act(Long internalKey, Tuple tuple) throws Exception {
						if (filter.eval(tuple)) {
							// rowCnt counts matching rows from 1, so with a limit of 2 the first
							// two rows are sent and the third causes the exception. That row is
							// not sent and the scan stops.
							if (query.hasLimit() && (rowCnt++ > query.getLimit())) {
								new QueryExceptionEvent(this, LiveViewExceptionType.SNAPSHOT_OVER_LIMIT.error())
								.dispatch(projectionListener.listener);
								// remove listener when over limit on snapshot query
								if (type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS
										|| type == LiveViewQueryType.CONTINUOUS) {
									// removeListener synchronizes on this table, which this thread
									// already holds, so the nested call runs at once.
									removeListener(listener);
								}
								limitFlag[0] = true;
								return true;
							}
							new TupleAddedEvent(this, internalKey, projectionListener.project(tuple.clone()), query)
							.dispatch(projectionListener.listener);
						}
						return false;
					}
				});
				// A snapshot over the limit gets no end event; the exception event closes it for
				// the listener.
				if (!limitFlag[0]) {
					new EndSnapshotEvent(this).dispatch(projectionListener.listener);
				}
			}
		}
		catch (Throwable t) {
			LOG.debug("Error processing snapshot for listener " +
				projectionListener.listener.getId() +
				", table " + schema.getName(), t);
			new QueryExceptionEvent(this, LiveViewExceptionType.UNEXPECTED.error(t, t.getLocalizedMessage()))
			.dispatch(projectionListener.listener);
		}
	}

	/**
	 * Invokes the actor for each tuple in the table until the actor
	 * reports that it is done.
	 *
	 * @param actor
	 *            the {@link Actor} to invoke
	 * @throws Exception
	 *             on error from the actor
	 */
	protected void actOnEach(Actor actor) throws Exception {
		// The ConcurrentHashMap iterator does not throw on concurrent change, so rows written
		// meanwhile may or may not be visited. Visiting order is not insertion order.
		for (Map.Entry<Long, Tuple> entry : tuples.entrySet()) {
			if (actor.act(entry.getKey(), entry.getValue()))
				// true means actor says we're done
				break;
		}
	}

	@Override
	public final synchronized void removeListener(QueryEventListener listener) {
		try {
			String removeFilter = null;
			// The search stops at the first filter group holding the listener, so a listener is
			// expected in at most one group.
			for (String filter : listeners.keySet()) {
				FilterListeners fl = listeners.get(filter);
				if (fl.projectionListeners.removeIf(
						(p) -> p.listener.equals(listener))) {

					// An emptied group is dropped after the loop, since removing from the HashMap
					// while iterating its key set would fail.
					if (fl.projectionListeners.isEmpty()) {
						removeFilter = filter;
					}
					break;
				}
			}
			// Last listener out clean up memory
			if (removeFilter != null) {
				listeners.remove(removeFilter);
			}
		} catch (Throwable t) {
			LOG.error("Error removing listener", t);
		}
	}

	/**
	 * delete the V value from data table, dispatching tuple events to any
	 * registered {@link QueryEventListener ProjectionListeners}.
	 *
	 * @param value  the delete value.
	 */
	public void delete(V value) {
		// Metrics for a delete are updated before the row is removed, outside the table lock, and
		// even when no row has this natural key.
		updateMetrics(value, callerMethod.DELETE);
		deleteByNaturalKey(getNaturalKey(value));
	}

	/**
	 * Deletes the V values with the given natural key from the data table,
	 * dispatching tuple events to any registered {@link QueryEventListener ProjectionListeners}.
	 *
	 * @param naturalKey  the unique key value for the delete value.
	 */
	protected synchronized void deleteByNaturalKey(final Object naturalKey) {
		try {
			Long key = pk.remove(naturalKey);

			// An unknown natural key is only logged; no events are sent.
			if (key == null) {
				LOG.warn("Error deleting row with natural key " + naturalKey);
				return;
			}

			// get tuple for the V value to be deleted from the table.
			Tuple tuple = tuples.remove(key);
			if (tuple == null) {
				LOG.warn("null tuple found for key " + key);
			}

			// Listeners whose filter matches the removed row get a removal event with the row's
			// last stored values.
			for (FilterListeners fl : listeners.values()) {
				if (fl.filter.eval(tuple)) {
					for (ProjectionListener projectionListener :
							fl.projectionListeners) {
						try {
						new TupleRemovedEvent(
							this,
							key,
							projectionListener.project(tuple),
							projectionListener.query
						).dispatch(projectionListener.listener);
						} catch (TupleException e) {
							LOG.error("Error removing tuple", e);
							// A projection failure stops the remaining notifications; the outer
							// catch logs it, and the row stays removed.
							throw new RuntimeException(e);
						}
					}
				}
			}
		} catch (Throwable t) {
			LOG.error("Error delete row", t);
		}
	}

	/**
	 * Update or insert a V value.
	 *
	 * @param value
	 *            object either being added or updated to the table.
	 */
	public synchronized void upsert(V value) {
		// The lock is held across the lookup and the insert or update, so no other thread can add
		// the same key in between.
		if (pk.get(getNaturalKey(value)) != null) {
			update(value);
		} else {
			insert(value);
		}
	}

	/**
	 * insert a value into the data table.
	 *
	 * @param value
	 *            new value being inserted.
	 */
	public synchronized void insert(V value) {
		try {
			Object nk = getNaturalKey(value);
			Long key = pk.get(nk);

			// An existing natural key keeps its internal ID; its tuple is replaced and listeners
			// still get an add event, not an update. Otherwise the next rowId is taken: IDs start
			// at 1 and are not reused after a delete.
			if (key != null) {
				LOG.warn(String.format("Overwriting key %s for %s ",
					key, this.getClass().getName()));
			} else {
				// two steps. set the next internal table key value and then increment.
				key = rowId++;
				// map the natural key to the new internal key
				pk.put(nk, key);
			}
			// create a new tuple for the table
			Tuple t = schema.createTuple();

			// set the internal ID, then map the value's fields onto the tuple
			t.setField("CQSInternalID", key);
			// The record number passed to map is always 1, here and in update.
			map(1, t, value);

			// insert the new tuple into the table keyed by its internal rowId.
			tuples.put(key, t);
			// Metrics see the value after the tuple is stored and before listeners are told.
			updateMetrics(value, callerMethod.INSERT);

			// we can't remove listeners while iterating over listeners
			List<QueryEventListener> exceptions = new ArrayList<QueryEventListener>();

			for (FilterListeners fl : listeners.values()) {
				if (fl.filter.eval(t)) {
					for (ProjectionListener l : fl.projectionListeners) {
						// The limit is compared with the number of rows matching this filter after
						// this insert. Over the limit, the listener gets an exception event instead
						// of the add and is dropped after the loop.
						if (l.query.hasLimit() && (tuples.values().stream().filter(fl.filter::eval).count() > l.query.getLimit())) {
							new QueryExceptionEvent(this, LiveViewExceptionType.UPDATE_OVER_LIMIT.error())
							.dispatch(l.listener);
							exceptions.add(l.listener);
							// remove this listener at the end, after iteration
						} else {
							new TupleAddedEvent(this, key, l.project(t), l.query).
								dispatch(l.listener);
						}
					}
				}
			}
			// Removal waits until here because removeListener changes the listeners map and the
			// lists iterated above.
			for (QueryEventListener el : exceptions) {
				removeListener(el);
			}
		} catch (StreamBaseException e) {
			LOG.error("Unexpected error adding tuple to table " + schema.getName(), e);
		}
	}

	/**
	 * Update a value in the data table.
	 *
	 * @param value
	 *            object being updated in the table.
	 */
	public synchronized void update(V value) {
		try {
			Object nk = getNaturalKey(value);

			Long key = pk.get (nk);

			// Updating an absent key is ignored; only upsert adds missing rows.
			if (key == null) {
				if (LOG.isTraceEnabled()){
					LOG.trace("Existing tuple no longer exists with natural key " + nk);
				}
				return;
			}

			Tuple old = tuples.get (key);
			// The new values are mapped onto a copy so that the stored tuple keeps the old values
			// for the filter and field comparisons below.
			Tuple t = old.clone();

			map(1, t, value);

			// Each filter group falls into one of four cases. If it matched before and after, it
			// gets an update; if it matched only before, a removal; if only after, an add; if it
			// matched neither, it gets nothing.
			for (FilterListeners fl : listeners.values()) {
				if (fl.filter.eval(old)) {
					if (fl.filter.eval(t)) {
						for (ProjectionListener l : fl.projectionListeners) {
							Tuple newTuple = l.project(t);
							Tuple oldTuple = l.project(old);

							List<Integer> changed = new ArrayList<Integer>();
							// Changes are found on the projected tuples, so only fields in the
							// query's own schema count. Two nulls are equal, a null against a
							// value is a change, and otherwise equals() decides.
							for (Schema.Field f : l.schema.getFields()) {
								if (oldTuple.isNull(f.getName()) &&
									newTuple.isNull(f.getIndex()))
								{
									continue;
								} else if (oldTuple.isNull(f.getName())){
									changed.add(f.getIndex());
								} else if (newTuple.isNull(f.getIndex())) {
									changed.add(f.getIndex());
								} else if (!oldTuple.getField(f.getName())
									.equals(newTuple.getField(f.getIndex())))
									{
										changed.add(f.getIndex());
									}
							}

							// An update that leaves every projected field unchanged sends this
							// listener no event.
							if (!changed.isEmpty()) {
								new TupleUpdatedEvent(
										this,
										key,
										newTuple,
										changed,
										l.query
								).dispatch(l.listener);
							}
						}
					} else {
						// notify listener that tuple has been removed if previously
						// sent once but is no longer
						for (ProjectionListener l : fl.projectionListeners) {
							// The removal event carries the projection of the new values.
							new TupleRemovedEvent(
									this,
									key,
									l.project(t),
									l.query).dispatch(l.listener);
						}
					}
				} else if (fl.filter.eval(t)) {
					for (ProjectionListener l : fl.projectionListeners) {
						new TupleAddedEvent(this, key, l.project(t), l.query)
							.dispatch(l.listener);
					}
				}
			}

			// The stored tuple is replaced only after every event is dispatched, so until then the
			// table still holds the old row.
			tuples.put(key, t);
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A filter listener connects a filter to a listener.
	 */
	private static final class FilterListeners {
		private final Filter filter;
		private final List<ProjectionListener> projectionListeners = new ArrayList<ProjectionListener>();

		private FilterListeners(Filter filter, ProjectionListener listener) {
			this.filter = filter;
			this.projectionListeners.add(listener);
		}
	}

	/**
	 * A projection listener connects a query's projection schema and copier to
	 * its event listener. A filter may be shared across multiple listeners,
	 * each with its own projection.
	 */
	private static final class ProjectionListener {
		private final Schema schema;
		private final LiveViewDataCopier copier;
		private final QueryEventListener listener;
		private final QueryModel query;
		private final Schema ischema;
		private final TupleCopier icopy;

		private ProjectionListener(Schema schema, Schema ischema,
				TupleCopier icopy, LiveViewDataCopier copier,

				QueryEventListener listener, QueryModel query) {
			this.schema = schema;
			this.copier = copier;
			this.listener = listener;
			this.query = query;
			this.ischema = ischema;
			this.icopy = icopy;
		}

		private Tuple project(Tuple tuple) throws StreamBaseException {
			Tuple iTuple = ischema.createTuple();
			// The tuple is copied twice, into the intermediate schema and then through the query's
			// copier into the query schema, with new tuples built on each call.
			icopy.copyTuple(tuple, iTuple);
			Tuple nTuple = schema.createTuple();
			copier.copyTuple(iTuple, nTuple);
			return nTuple;
		}
	}

	/**
	 * populate the field.
	 * @param name the field name.
	 * @param type the field datatype.
	 * @return a new Field.
	 */
	protected static Schema.Field f(String name, CompleteDataType type) {
		return new Schema.Field(name, type);
	}
	/**
	 * populate the field.
	 * @param name the field name.
	 * @param type the field datatype.
	 * @param description 	field description.
	 * @return a new Field.
	 */
	protected static Schema.Field f(String name, CompleteDataType type, String description) {
		Schema.Field ret = new Schema.Field(name, type);
		ret.setDescription(description);
		return ret;
	}
	/**
	 * populate the field.
	 * @param name the field name.
	 * @return a new Field.
	 */
	protected static Schema.Field f(String name) {
		return new Schema.Field(name, CompleteDataType.forString());
	}
	/**
	 * populate the field.
	 * @param name the field name.
	 * @param description the field description.
	 * @return a new Field.
	 */
	protected static Schema.Field f(String name, String description) {
		Schema.Field ret = new Schema.Field(name, CompleteDataType.forString());
		ret.setDescription(description);
		return ret;
	}

	/**
	 * get the schema for a table, with the internal ID field first.
	 * @param name the schema name.
	 * @param fields array of field definitions.
	 * @return new object schema.
	 */
	public static Schema getSchema(String name, Schema.Field... fields) {
		List<Schema.Field> flds = new ArrayList<Schema.Field>();

		Schema.Field f = new Schema.Field("CQSInternalID", CompleteDataType.forLong());
		f.setDescription("The LiveView internal ID");
		// CQSInternalID is always field 0 and a long. insert writes the internal row ID into it by
		// name, so a table schema needs this field.
		flds.add(0, f);
		for (Schema.Field fld : fields) {
			flds.add(fld);
		}

		return new Schema(name, flds);
	}
}
