package com.elranix.sog.logic.dao;

import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.AssetRule;
import com.elranix.sog.logic.api.Operation;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.batch.BatchOperation;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSchemaSequence;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.sequence.AssetInfo;
import com.elranix.sog.logic.sequence.AssetInfoGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoSequence extends DaoNumericId<GlamSchemaSequence> {

	private final static Logger logger = LogManager.getLogger(DaoSequence.class);

	public DaoSequence() {
	}

	/**
	 * create(Session, ...) relies on this factory to build DaoOperationLogic.
	 */
	public DaoSequence(SessionFactory sf) {
		super.sessionFactory = sf;
	}

	/**
	 * Creates the sequence operations in a new session and transaction
	 * with the provided information from an AssetInfoGroup.
	 * 
	 * @param asset
	 * @param errors
	 * @return
	 */
	public List<BatchOperation> create(AssetInfoGroup asset, ServiceErrorList errors) {
		Session s = null;
                List<BatchOperation> bos = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction(); // begin transaction
                        // Everything runs in one transaction, so any HibernateException rolls back
                        // all operations built so far.
                        bos = create(s, asset, errors);
			s.getTransaction().commit(); // commit transaction
		} catch (HibernateException e) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			// On failure the exception is only logged and the method returns null, not a partial
			// list.
			logger.error("Could not create asset sequence. " + e);
		} finally {
			if (s != null) {
				// The session is always cleared and closed here, whether the commit succeeded or
				// not.
				s.clear(); // clear the session cache
				s.close();
			}
		}
                
                return bos;
	}

	/**
	 * This class will link an operation to a specific asset
	 * in the sequence.
	 */
	private class SequenceOperation {

		private GlamSchemaAsset glamAsset;
		private Operation operation;

		public GlamSchemaAsset getGlamAsset() {
			return glamAsset;
		}

		public void setGlamAsset(GlamSchemaAsset glamAsset) {
			this.glamAsset = glamAsset;
		}

		public Operation getOperation() {
			return operation;
		}

		public void setOperation(Operation operation) {
			this.operation = operation;
		}

	}

	/**
	 * This class will keep information and assets for comparing one asset
	 * set to another.
	 */
	private class SequenceInfo {

		private GlamSchemaAsset glamAsset;
		private GlamSchemaAssetGroup glamAssetGroup;
		private Boolean incognito;
		private List<GlamSchemaAsset> glamAssets;
		private List<GlamSchemaAssetGroup> glamAssetGroups;

		private Operation operation;
		private int sequence;

		public GlamSchemaAsset getGlamAsset() {
			return glamAsset;
		}

		public void setGlamAsset(GlamSchemaAsset glamAsset) {
			this.glamAsset = glamAsset;
		}

		public GlamSchemaAssetGroup getGlamAssetGroup() {
			return glamAssetGroup;
		}

		public void setGlamAssetGroup(GlamSchemaAssetGroup glamAssetGroup) {
			this.glamAssetGroup = glamAssetGroup;
		}

		public Boolean getIncognito() {
			return incognito;
		}

		public void setIncognito(Boolean incognito) {
			this.incognito = incognito;
		}

		public List<GlamSchemaAsset> getGlamAssets() {
			return glamAssets;
		}

		public void setGlamAssets(List<GlamSchemaAsset> glamAssets) {
			this.glamAssets = glamAssets;
		}

		public List<GlamSchemaAssetGroup> getGlamAssetGroups() {
			return glamAssetGroups;
		}

		public void setGlamAssetGroups(List<GlamSchemaAssetGroup> glamAssetGroups) {
			this.glamAssetGroups = glamAssetGroups;
		}

		public Operation getOperation() {
			return operation;
		}

		public void setOperation(Operation operation) {
			this.operation = operation;
		}

		public int getSequence() {
			return sequence;
		}

		public void setSequence(int sequence) {
			this.sequence = sequence;
		}

	};

	/**
	 * A group will have to check whether to use the enter or the exit asset
	 * for the basis of comparison for which possible asset sequences will be
	 * added to the operation.
	 * 
	 * @param current
	 * @param info
	 * @param op
	 * @param glamGroup
	 */
	protected void handleGroupSequence(SequenceInfo current, SequenceInfo info, Operation op, GlamSchemaAssetGroup glamGroup) {

		if (logger.isDebugEnabled()) {
			logger.debug("Handle asset group.");
		}

		// Every neighbour becomes a CLOSED rule on the shared AND operation, so all collected
		// assets must hold together.
		AssetRule rule = new AssetRule();
		rule.setRule(AssetRule.eRuleType.CLOSED);

		// A neighbour with a higher sequence than current is entered, a lower one is exited. A
		// group at 3 seen from 2 adds its enter asset; seen from 4 it adds its exit asset.
		if (current.getSequence() < info.getSequence()) { // enter asset
			if (logger.isDebugEnabled()) {
				logger.debug("Next is door to enter.");
			}
			rule.setAssetId(glamGroup.getAssetEnter().getAssetId());

		} else { // exit asset
			if (logger.isDebugEnabled()) {
				logger.debug("Next is door to exit.");
			}
			rule.setAssetId(glamGroup.getAssetExit().getAssetId());

		}

		op.getRules().add(rule);

	}

	/**
	 * Used to generate the AND logic between the current sequence and
	 * the selected sequence to be compared.
	 * 
	 * @param current
	 * @param info
	 */
	protected void handleSequence(SequenceInfo current, SequenceInfo info) {

		// The operation is created only when absent, so rules from every neighbour of one sweep
		// accumulate in a single AND.
		if (current.getOperation() == null) {
			Operation operation = new Operation();
			operation.setOperation(Operation.eOperationType.AND);
			current.setOperation(operation);
		}

		Operation op = current.getOperation();

		if (info.getGlamAsset() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Handle asset.");
			}
			AssetRule rule = new AssetRule();
			rule.setRule(AssetRule.eRuleType.CLOSED);
			rule.setAssetId(info.getGlamAsset().getAssetId());
			op.getRules().add(rule);

		} else if (info.getGlamAssetGroup() != null) {
			handleGroupSequence(current, info, op, info.getGlamAssetGroup());

		} else {
			// incognito
			if (logger.isDebugEnabled()) {
				logger.debug("This seems to be an incognito version.");
			}

			if (info.getGlamAssets() != null && !info.getGlamAssets().isEmpty()) {
				for (GlamSchemaAsset glamAsset : info.getGlamAssets()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Incognito single asset: " + glamAsset.getAssetId());
					}
					AssetRule rule = new AssetRule();
					rule.setRule(AssetRule.eRuleType.CLOSED);
					rule.setAssetId(glamAsset.getAssetId());
					op.getRules().add(rule);
				}
			}

			if (info.getGlamAssetGroups() != null && !info.getGlamAssetGroups().isEmpty()) {
				for (GlamSchemaAssetGroup glamAssetGroup : info.getGlamAssetGroups()) {
					// The incognito slot's own sequence number decides enter or exit for every
					// group in it.
					handleGroupSequence(current, info, op, glamAssetGroup);
				}
			}

		}

	}

	/**
	 * Used to go through the sequence and generate the AND logic between the
	 * asset on the asset sequence and the others around it.
	 * 
	 * @param sequenceInfo
	 * @param info
	 * @param key
	 */
	private void sweepSequence(HashMap<Integer, SequenceInfo> sequenceInfo, SequenceInfo info, Integer key) {

		Operation operation = new Operation();
		operation.setOperation(Operation.eOperationType.AND);
		info.setOperation(operation);

		boolean done = false;
		// Walks upward only while keys are contiguous and stops at the first gap. With keys 1, 2,
		// 3 and 5 and key 2, only 3 is added here and 1 below; 5 is never reached because 4 is
		// missing.
		int next = key + 1;
		do {

			if (sequenceInfo.get(next) != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("We have the next sequence. [" + next + "]");
				}
				handleSequence(info, sequenceInfo.get(next));
			} else {
				done = true;
			}

			next++;
		} while (!done);

		done = false;
		// The downward walk mirrors the upward one, so the rules hold the upward neighbours first,
		// then the downward ones.
		int prev = key - 1;
		do {

			if (sequenceInfo.get(prev) != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("We have the previous sequence. [" + prev + "]");
				}
				handleSequence(info, sequenceInfo.get(prev));
			} else {
				done = true;
			}

			prev--;
		} while (!done);

	}

	/**
	 * This function will generate the SequenceInfo which can hold multiple
	 * assets and asset groups which on an Incognito mode sequence.
	 * 
	 * @param si
	 */
	private void convertToIncognito(SequenceInfo si) {

		if (logger.isDebugEnabled()) {
			logger.debug("**Enable incognito mode.**");
		}

		// SequenceInfo is on normal mode
		if (si.getGlamAssets() == null) {
			si.setGlamAssets(new ArrayList<>());
		}

		if (si.getGlamAssetGroups() == null) {
			si.setGlamAssetGroups(new ArrayList<>());
		}

		if (si.getGlamAsset() != null) {
			si.getGlamAssets().add(si.getGlamAsset());
			si.setGlamAsset(null);
		}

		if (si.getGlamAssetGroup() != null) {
			si.getGlamAssetGroups().add(si.getGlamAssetGroup());
			si.setGlamAssetGroup(null);
		}

	}

	/**
	 * Generates the SequenceOperation based on an asset, the hash map
	 * containing the SequenceInfo, the current SequenceInfo, and the key index within
	 * the hash map.
	 * 
	 * @param glamAsset
	 * @param sequenceInfo
	 * @param info
	 * @param key
	 * @return
	 */
	protected SequenceOperation generateSequenceOperation(GlamSchemaAsset glamAsset, HashMap<Integer, SequenceInfo> sequenceInfo, SequenceInfo info, Integer key) {

		SequenceOperation so = new SequenceOperation();
		so.setGlamAsset(glamAsset);
		sweepSequence(sequenceInfo, info, key);
		so.setOperation(info.getOperation());

		return so;

	}

	/**
	 * Generates the sequence information for a particular asset.
	 * 
	 * @param info
	 * @param sequenceInfo
	 * @param glamAsset
	 */
	protected void handleAssetSequence(AssetInfo info, HashMap<Integer, SequenceInfo> sequenceInfo, GlamSchemaAsset glamAsset) {

		if (logger.isDebugEnabled()) {
			logger.debug("Generating for: [" + glamAsset.getAssetId() + "] " + glamAsset.getSchasName());
		}

		SequenceInfo si = new SequenceInfo();
		si.setGlamAsset(glamAsset);
		si.setSequence(info.getSequence());

		// Two inputs with the same sequence number share one slot, which turns that slot
		// incognito.
		if (sequenceInfo.containsKey(info.getSequence())) {
			// Uh oh, there's a reason for these assets to be together
			// therefore we need to group them.
			si = sequenceInfo.get(info.getSequence());
			convertToIncognito(si);
			si.getGlamAssets().add(glamAsset);
		} else {
			sequenceInfo.put(info.getSequence(), si);
		}

	}

	/**
	 * Generates the sequence information for a collection of assets and asset
	 * groups.
	 * 
	 * @param s
	 * @param group
	 * @param errors
	 * @return
	 * @throws HibernateException
	 */
	protected HashMap<Integer, SequenceInfo> generateSequenceInfo(Session s, AssetInfoGroup group, ServiceErrorList errors) throws HibernateException {

		// <sequence order>, SequenceInfo
		HashMap<Integer, SequenceInfo> sequenceInfo = new HashMap<>();
		Set<Integer> indexes = new HashSet<>();

		for (AssetInfo info : group.getAssets()) {

			if (logger.isDebugEnabled()) {
				logger.debug("Add sequence: " + info.getSequence());
			}

			if (info.getAsset() != null) {

				// uniqueResult returns null when no row matches, and such an input is skipped
				// silently.
				GlamSchemaAsset glamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class)
						.add(Expression.eq("assetId", info.getAsset().getAssetId())).uniqueResult();

				if (glamAsset != null) {
					handleAssetSequence(info, sequenceInfo, glamAsset);
				}

			} else if (info.getGroup() != null) {

				GlamSchemaAssetGroup glamAssetGroup = (GlamSchemaAssetGroup) s.createCriteria(GlamSchemaAssetGroup.class)
						.add(Expression.eq("groupId", info.getGroup().getGroupId())).uniqueResult();

				if (glamAssetGroup != null) {

					// Only SAFE_DOOR groups are kept as groups; any other group type is reduced to
					// one of its assets below.
					if (glamAssetGroup.getGroupType() == AssetGroupBase.eGroupType.SAFE_DOOR) {

						if (logger.isDebugEnabled()) {
							logger.debug("Using group: " + glamAssetGroup.getGroupName());
						}

						SequenceInfo si = new SequenceInfo();
						si.setGlamAssetGroup(glamAssetGroup);
						si.setSequence(info.getSequence());

						// Same merging rule as handleAssetSequence, applied to a SAFE_DOOR group.
						if (sequenceInfo.containsKey(info.getSequence())) {
							// Uh oh, there's a reason for these assets to be together
							// therefore we need to group them.
							si = sequenceInfo.get(info.getSequence());
							convertToIncognito(si);
							si.getGlamAssetGroups().add(glamAssetGroup);
						} else {
							sequenceInfo.put(info.getSequence(), si);
						}

					} else {

						if (logger.isDebugEnabled()) {
							logger.debug("Group not safe door.");
						}

						// use the exit asset of this group unless it is a pre-lock,
						// otherwise fall back to the enter asset
						GlamSchemaAsset glamAssetExit = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class)
								.add(Expression.eq("assetId", glamAssetGroup.getAssetExit().getAssetId())).uniqueResult();

						// The exit asset is preferred. The enter asset is tried only when the exit
						// is missing or is a PRE_LOCK, and if both fail the input adds nothing to
						// the map.
						if (glamAssetExit != null && glamAssetExit.getAssetType() != SchemaAssetBase.eAssetType.PRE_LOCK) {
							if (logger.isDebugEnabled()) {
								logger.debug("Found non pre-lock asset on exit asset of this group!");
							}
							handleAssetSequence(info, sequenceInfo, glamAssetExit);
						} else {

							GlamSchemaAsset glamAssetEnter = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class)
									.add(Expression.eq("assetId", glamAssetGroup.getAssetEnter().getAssetId())).uniqueResult();

							if (glamAssetEnter != null && glamAssetEnter.getAssetType() != SchemaAssetBase.eAssetType.PRE_LOCK) {
								handleAssetSequence(info, sequenceInfo, glamAssetEnter);
							}

						}

					}

				}

			} else if (info.getIncognito() != null && info.getIncognito()) {
				logger.debug("Using incognito.");
			}

		}

		return sequenceInfo;

	}

	/**
	 * Transforms the available meaningful sequence information into
	 * SequenceOperations which are used to define the asset operations
	 * and rules.
	 * 
	 * @param sequenceInfo
	 * @return
	 */
	protected List<SequenceOperation> generateSequenceOperations(HashMap<Integer, SequenceInfo> sequenceInfo) {

		List<SequenceOperation> sequenceOperations = new ArrayList<>();

		// HashMap key order is not sorted, so the order of the returned operations carries no
		// sequence meaning. Neighbours come from the sweep, not from this order.
		for (Integer key : sequenceInfo.keySet()) {

			if (logger.isDebugEnabled()) {
				logger.debug("Key valid: " + key);
			}

			SequenceInfo info = sequenceInfo.get(key);

			if (info.getGlamAsset() != null) {

				SequenceOperation so = generateSequenceOperation(info.getGlamAsset(), sequenceInfo, info, key);
				sequenceOperations.add(so);

			} else if (info.getGlamAssetGroup() != null) {

				switch (info.getGlamAssetGroup().getGroupType()) {
					// PRE_LOCK group slots produce no operation at all.
					case PRE_LOCK:
						logger.warn("Not handling this correctly");
						break;
					default:

						if (logger.isDebugEnabled()) {
							logger.debug("Generate sequence for enter asset.");
						}
						// The enter and exit assets each get their own sweep and so their own AND
						// operation, though both use this slot's neighbours.
						SequenceOperation so = generateSequenceOperation(info.getGlamAssetGroup().getAssetEnter(), sequenceInfo, info, key);
						sequenceOperations.add(so);

						if (logger.isDebugEnabled()) {
							logger.debug("Generate sequence for exit asset.");
						}
						so = generateSequenceOperation(info.getGlamAssetGroup().getAssetExit(), sequenceInfo, info, key);
						sequenceOperations.add(so);

						break;
				}

			} else {
				// incognito
				if (logger.isDebugEnabled()) {
					logger.debug("Handling incognito.");
				}

				// Every merged asset in an incognito slot gets its own operation with the same
				// neighbour rules. Merged groups in the slot produce none here.
				for (GlamSchemaAsset glamAsset : info.getGlamAssets()) {
					SequenceOperation so = generateSequenceOperation(glamAsset, sequenceInfo, info, key);
					sequenceOperations.add(so);
				}
			}
		}

		return sequenceOperations;
	}

	/**
	 * Handles the creation of the AssetInfoGroup to generate the
	 * asset sequence based on the provided hibernate session.
	 * 
	 * @param s 
	 * @param group
	 * @param errors
	 * @return 
	 * @throws org.hibernate.HibernateException 
	 */
	public List<BatchOperation> create(Session s, AssetInfoGroup group, ServiceErrorList errors) throws HibernateException {

		HashMap<Integer, SequenceInfo> sequenceInfo = generateSequenceInfo(s, group, errors);
		List<SequenceOperation> sequenceOperations = generateSequenceOperations(sequenceInfo);

		// This uses the stored sessionFactory, so it must be set even when the caller supplies the
		// session.
		DaoOperationLogic opLogic = new DaoOperationLogic(sessionFactory);
                List<BatchOperation> bos = new ArrayList<>();
		logger.debug("Sequence for asset have been defined as follows:");
		// Flushing and clearing after each operation writes it out and empties the session cache
		// before the next one.
		for (SequenceOperation seqOp : sequenceOperations) {
			try {
                                BatchOperation bo = new BatchOperation();
				opLogic.createFromChild(s, seqOp.getOperation(), bo, errors, seqOp.getGlamAsset(), null);
				bos.add(bo);
				s.flush();
				s.clear();
			} catch (EntityNotFoundException ex) {
				errors.add(ex.getError());
			}
                        
                        logger.debug(seqOp.getGlamAsset().getAssetId() + ") " + seqOp.getGlamAsset().getSchasName());
			for (AssetRule rule : seqOp.getOperation().getRules()) {
				logger.debug("Rule: " + rule.getAssetId());
			}
		}
                
                return bos;

	}

}
