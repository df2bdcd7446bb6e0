/*
 * Maintains the link rows between a schema asset and logic features. addSchemAssetFeature saves a
 * GlamSchemaAssetFeature for each requested id that exists as a GlamLogicFeature.
 * updateAssetFeatures matches an asset's current links against a requested list, deletes the
 * unmatched links and passes the remaining new ids to addSchemAssetFeature. Both work in the
 * caller's Session and return the kept or added features converted by ConverterLogicFeature.
 */
package com.elranix.glam.dao;

import com.elranix.krest.dao.DaoBase;
import com.elranix.sog.logic.api.BaseEntity;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.converter.ConverterLogicFeature;
import com.elranix.sog.logic.dbo.GlamLogicFeature;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoAssetFeature extends DaoBase {
	  
	public DaoAssetFeature(){
		super();
	}
	public DaoAssetFeature(SessionFactory sessionFactory) {
		super();
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Ids with no matching GlamLogicFeature are skipped, so the returned list can be shorter than
	 * features; a repeated id produces a repeated link row.
	 */
	public List<LogicFeature> addSchemAssetFeature(Session s, String userId, BaseEntity[] features, int assetId) {
		List<LogicFeature> apiFeatures = new ArrayList<LogicFeature>();
		for (BaseEntity f : features) {
			GlamLogicFeature glamFeature = (GlamLogicFeature) s.createCriteria(GlamLogicFeature.class)
					.add(Expression.eq("featureId", f.getId())).uniqueResult();
			if (glamFeature != null) {
				GlamSchemaAssetFeature glamSchemaFeature = new GlamSchemaAssetFeature();
				glamSchemaFeature.setFeatureId(glamFeature.getFeatureId());
				glamSchemaFeature.setSchemaAssetId(assetId);
				glamSchemaFeature.setLastChangedBy(userId);
				s.save(glamSchemaFeature);
				apiFeatures.add(ConverterLogicFeature.fromDbo(glamFeature));
			}
		}
		return apiFeatures;
	}

	/**
	 * Updates the asset's feature map: keeps listed features, deletes the
	 * others and adds the new ones.
	 * 
	 * @param s
	 * @param userId
	 * @param assetId
	 * @param featureList
	 */
	public List<LogicFeature> updateAssetFeatures(Session s, String userId, int assetId, BaseEntity[] featureList) {
		List<LogicFeature> features = new ArrayList<LogicFeature>();

		List<GlamSchemaAssetFeature> glamFeatures = s.createCriteria(GlamSchemaAssetFeature.class)
				.add(Expression.eq("schemaAssetId", assetId)).list();
		Iterator<GlamSchemaAssetFeature> it = glamFeatures.iterator();
		List<BaseEntity> temp = new ArrayList<BaseEntity>();
		// A null featureList leaves temp empty, so every existing link is deleted and nothing is
		// added.
		if (featureList != null) {
			Collections.addAll(temp, featureList);
		}
		// Pairs stored links with requested ids, removing each match from both lists; afterwards
		// glamFeatures holds only links to delete and temp only ids to add. Example: stored {1,2}
		// and requested {2,3} leave glamFeatures {1} and temp {3}, with feature 2 already in the
		// result.
		while (it.hasNext()) {
			GlamSchemaAssetFeature glamFeature = it.next();
			Iterator<BaseEntity> itLogicFeature = temp.iterator();
			while (itLogicFeature.hasNext()) {
				BaseEntity apiFeature = itLogicFeature.next();
				if (Objects.equals(apiFeature.getId(), glamFeature.getFeatureId())) {
					it.remove();
					itLogicFeature.remove();
					features.add(ConverterLogicFeature.fromDbo(glamFeature.getGlamLogicFeature()));
					break;
				}

			}
		}
		// Each unmatched link has lastChangedBy set to the current user and is updated before it
		// is deleted in the same session.
		glamFeatures.forEach(gf -> {
			gf.setLastChangedBy(userId);
			s.update(gf);
			s.delete(gf);
		});

		if (temp.size() > 0) {
			List<LogicFeature> addedFeatures = addSchemAssetFeature(s, userId, temp.toArray(new BaseEntity[0]), assetId);
			features.addAll(addedFeatures);
		}

		return features;

	}
	
}
