package com.elranix.glam.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsers for comma-separated id filters taken from request parameters.
 */
public class FilterUtils {
	private static final Logger logger = LoggerFactory.getLogger(FilterUtils.class);
	
	/**
	 * Join type codes. The values are not consecutive, FULL_JOIN being 4.
	 */
	public static final int INNER_JOIN = 0;
	public static final int LEFT_OUTER_JOIN = 1;
	public static final int RIGHT_OUTER_JOIN = 2;
	public static final int FULL_JOIN = 4;
	
	
	/**
	 * Split the ids by comma.
	 * @param value
	 * @return String[]
	 */
	public static String[] getStringIdRange(String value) {
		String[] ids = null;
		// allow multiple, delimited user ids: 1,2,3,4
		if (value.contains(",")) {
			ids = value.split(",");
		} else {
			ids = new String[1];
			ids[0] = value;
		}
		return ids; 
	}
	
	
	/**
	 * Split the ids and convert them to Integers. Return null if a single id can not be parsed.
	 * @param value
	 * @return Integer array or null
	 */
	public static Integer[] getIntegerIdRange(String value) {
		Integer[] ids = null;
		// allow multiple, delimited user ids: 1,2,3,4
		if (value.contains(",")) {
			String tmp[] = value.split(",");
			List<Integer> tmpList = new ArrayList<Integer>();
			for (String strId : tmp) {
				try {
					int tmpInt = Integer.parseInt(strId);
					tmpList.add(tmpInt);
				} catch (NumberFormatException ex) {
					logger.warn("Could not parse integer range [" + value + "],  skipping it.");
				}
			}
			ids = tmpList.toArray(new Integer[tmpList.size()]);
		} else {
			ids = new Integer[1];
			
			try {
				int tmpInt =  Integer.parseInt(value);
				ids[0] = tmpInt;
			} catch (NumberFormatException ex) {
				logger.warn("Could not parse integer range [" + value + "], skipping it.");
				ids = null;
			}
		}
		return ids;
	}
	
	
	/**
	 * Prepare the domain ids for database queries.
	 * @param idList
	 * @return list of parsed domain ids
	 */
	public static ArrayList<Integer> filterOnDomainIds(String idList) {
		ArrayList<Integer> domainIds = new ArrayList<Integer>();
		
		Integer[] ids = getIntegerIdRange(idList);
		
		if (ids != null) {
			for (Integer id : ids) {
				domainIds.add(id.intValue());
			}
		}
		
		return domainIds;
	}

	/**
	 * The domain ids in the list and, when descend is set, every domain below them, children
	 * first found level by level. For example "3" gives 3, its children 5 and 6, and 5's child 9.
	 */
	public static ArrayList<Integer> descendChildren(boolean descend, String idList, SessionFactory sessionFactory) {
		ArrayList<Integer> domainIds = filterOnDomainIds(idList);
		if (!descend || domainIds.isEmpty()) {
			return domainIds;
		}
		Set<Integer> found = new LinkedHashSet<Integer>(domainIds);
		Session s = sessionFactory.openSession();
		try {
			List<Integer> level = domainIds;
			while (!level.isEmpty()) {
				@SuppressWarnings("unchecked")
				List<Integer> children = s.createQuery("select d.domainId from GlamDomain d where d.parentDomainId in (:ids)")
						.setParameterList("ids", level)
						.list();
				level = new ArrayList<Integer>();
				for (Integer child : children) {
					// A domain seen before is not followed again, so a loop in the tree ends.
					if (found.add(child)) {
						level.add(child);
					}
				}
			}
		} finally {
			s.close();
		}
		return new ArrayList<Integer>(found);
	}

	/**
	 * The domain ids in the list and, when ascend is set, every domain above them up to the top.
	 * For example "9" gives 9, its parent 5 and 5's parent 3.
	 */
	public static ArrayList<Integer> ascendToParent(boolean ascend, String idList, SessionFactory sessionFactory) {
		ArrayList<Integer> domainIds = filterOnDomainIds(idList);
		if (!ascend || domainIds.isEmpty()) {
			return domainIds;
		}
		Set<Integer> found = new LinkedHashSet<Integer>(domainIds);
		Session s = sessionFactory.openSession();
		try {
			for (Integer domainId : domainIds) {
				Integer current = domainId;
				while (current != null) {
					Integer parent = (Integer) s.createQuery("select d.parentDomainId from GlamDomain d where d.domainId = :id")
							.setParameter("id", current)
							.uniqueResult();
					// A parent seen before is not followed again, so a loop in the tree ends.
					current = (parent != null && found.add(parent)) ? parent : null;
				}
			}
		} finally {
			s.close();
		}
		return new ArrayList<Integer>(found);
	}
}
