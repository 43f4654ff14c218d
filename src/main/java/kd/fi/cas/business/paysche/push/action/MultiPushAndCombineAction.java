/*
 * Pushes a batch of scheduled source bills down to fund payment bills and draft (bill) payment
 * bills, then merges the pushed bills into one bill per batch number. Source bills are split by
 * whether their pay infos carry fund or bill amounts, and each group is pushed once through
 * doPush. Results are looked up by source bill id and then source entry id, and appended to
 * per-batch lists in pay info order. Every list is validated before any merge. Each batch's list
 * is then folded into a single head bill and stored in the context's fund or bill map.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;

public class MultiPushAndCombineAction extends PushAction {
	
	private static final Log logger = LogFactory.getLog(MultiPushAndCombineAction.class);
	
	private PushContext context;
	
	private List<DynamicObject> sourceBillList;
	
	/**
	 * The context supplies the pay infos read by doExecute and receives the merged bills in its
	 * fund and bill maps.
	 */
	public MultiPushAndCombineAction(PushContext context, List<DynamicObject> sourceBillList) {
		this.context = context;
		this.sourceBillList = sourceBillList;
	}

	@Override
	public void doExecute() {
		// Both maps are keyed by batch sequence number and hold pushed bills in the order their
		// pay infos were visited.
		Map<String, List<DynamicObject>> billPayBillMap = new HashMap<>(16);
		Map<String, List<DynamicObject>> fundPayBillMap = new HashMap<>(16);
		// 分组排程附加信息
		Map<Long, List<PaySchePayInfo>> sourceBillIdGroupedInfo =
                context.getPayInfoList().stream().collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillId));
		// 主单据
		Map<String, DynamicObject> masterFundPaybillMap = new HashMap<>(16);
		// When several master pay infos share a batch, the last one visited becomes that batch's
		// master.
		Map<String, DynamicObject> masterDraftPaybillMap = new HashMap<>(16);
		List<DynamicObject> fundSourceBills = new ArrayList<>();
		List<DynamicObject> billSourceBills = new ArrayList<>();
		for (DynamicObject sourceBill : sourceBillList) {
			List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBill.getLong("id"));
			// Null pay infos are ignored here. A source bill with both fund and bill amounts lands
			// in both lists and is pushed twice.
			boolean hasFund = payInfoList.stream().filter(value -> value != null).anyMatch(value -> value.hasFundAmt());
			boolean hasBill = payInfoList.stream().filter(value -> value != null).anyMatch(value -> value.hasBillAmt());
			if (hasFund) {
				fundSourceBills.add(sourceBill);
			}
			if (hasBill) {
				billSourceBills.add(sourceBill);
			}
		}
		// Results are read below as source bill id, then source entry id, mapping to the pushed
		// bill.
		Map<Long, Map<String, DynamicObject>> batchFundPushResult = doPush(fundSourceBills);
		Map<Long, Map<String, DynamicObject>> batchBillPushResult = doPush(billSourceBills);
		for (DynamicObject sourceBill : sourceBillList) {
			Long sourceBillId = sourceBill.getLong("id");
			List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBillId);
			// 下推结果
			Map<String, DynamicObject> pushToFunds = batchFundPushResult.getOrDefault(sourceBillId, new HashMap<>(0));
			Map<String, DynamicObject> pushToBills = batchBillPushResult.getOrDefault(sourceBillId, new HashMap<>(0));
			// These sets are rebuilt for each source bill, so duplicates are only detected between
			// pay infos of the same source bill.
			Set<String> entryFundIds = new HashSet<>(16);
			Set<String> entryBillIds = new HashSet<>(16);
			for (int i = 0; i < payInfoList.size(); i++) {
				PaySchePayInfo payInfo = payInfoList.get(i);
				String batchNo = payInfo.getBatchSeqNo();
				String sourceEntryId = payInfo.getSourceEntryId();
				if (payInfo.hasFundAmt()) {
					// 资金
					DynamicObject fundPay = pushToFunds.get(sourceEntryId);
					if (fundPay == null) {
						logger.error("下推付款处理单失败，fundPay is null, sourceEntryId:{}", sourceEntryId);
					} else {
						List<DynamicObject> fundPayBillList = fundPayBillMap.get(batchNo);
						if (fundPayBillList == null) {
							fundPayBillList = new ArrayList<>(10);
							fundPayBillMap.put(batchNo, fundPayBillList);
						}
						// The first pay info for an entry takes the pushed bill itself, and later ones
						// get a copy. For example, two pay infos for entry E in batches B1 and B2: B1
						// gets the original, and B2 gets a clone.
						if (fundPay != null && !entryFundIds.add(sourceEntryId)) {
							// 多条排程对应同一源单分录 id 时, 下推返回的结果一样
							// 克隆一张, 改掉主键
							DynamicObject clonePayBill = (DynamicObject) OrmUtils.clone(fundPay, fundPay.getDataEntityType(), true, true);
							// A fresh primary key keeps the clone from sharing its id with the
							// original it was copied from.
							clonePayBill.set("id", DB.genLongId(fundPay.getDataEntityType().getAlias()));

							fundPayBillList.add(clonePayBill);
							if (payInfo.isMasterData()) {
								masterFundPaybillMap.put(batchNo, clonePayBill);
							}
						} else {
							fundPayBillList.add(fundPay);
							if (payInfo.isMasterData()) {
								masterFundPaybillMap.put(batchNo, fundPay);
							}
						}
					}
				}
				if (payInfo.hasBillAmt()) {
					// 票据
					DynamicObject billPay = pushToBills.get(sourceEntryId);
					if (billPay == null) {
						logger.error("下推付款处理单失败，billPay is null, sourceEntryId:{}", sourceEntryId);
						continue;
					}
					List<DynamicObject> billPayBillList = billPayBillMap.get(batchNo);
					if (billPayBillList == null) {
						billPayBillList = new ArrayList<>(10);
						billPayBillMap.put(batchNo, billPayBillList);
					}
					if (billPay != null && !entryBillIds.add(sourceEntryId)) {
						// 多条排程对应同一源单分录 id 时, 下推返回的结果一样
						// 克隆一张, 改掉主键
						DynamicObject clonePayBill = (DynamicObject) OrmUtils.clone(billPay, billPay.getDataEntityType(), true, true);
						clonePayBill.set("id", DB.genLongId(billPay.getDataEntityType().getAlias()));
						billPayBillList.add(clonePayBill);
						if (payInfo.isMasterData()) {
							masterDraftPaybillMap.put(batchNo, clonePayBill);
						}
					} else {
						billPayBillList.add(billPay);
						if (payInfo.isMasterData()) {
							masterDraftPaybillMap.put(batchNo, billPay);
						}
					}
				}
			}
		}

		// Validation runs over every batch before any merging, so one bad bill stops the whole
		// action.
		validateTargetPayBill(fundPayBillMap);
		validateTargetPayBill(billPayBillMap);

		if (!fundPayBillMap.isEmpty()) {
			// 资金合并
			for (Map.Entry<String, List<DynamicObject>> fundPayBills : fundPayBillMap.entrySet()) {
				List<DynamicObject> fundPayBillList = fundPayBills.getValue();
				String batchNo = fundPayBills.getKey();
				if (fundPayBillList.size() > 0) {
					DynamicObject fundPay = combine(fundPayBillList, masterFundPaybillMap.get(batchNo));
					context.getFundPayBills().put(batchNo, fundPay);
				}
			}
		}
		if (!billPayBillMap.isEmpty()) {
			// 票据合并
			for (Map.Entry<String, List<DynamicObject>> billPayBills : billPayBillMap.entrySet()) {
				List<DynamicObject> billPayBillList = billPayBills.getValue();
				String batchNo = billPayBills.getKey();
				if (billPayBillList.size() > 0) {
					DynamicObject billPay = combine(billPayBillList, masterDraftPaybillMap.get(batchNo));
					context.getBillPayBills().put(batchNo, billPay);
				}
			}
		}
		// Throws only when neither kind of payment bill was produced for any batch.
		if (context.getFundPayBills().size() == 0 && context.getBillPayBills().size() == 0) {
			throw new KDBizException(ResManager.loadKDString("下推失败", "MultiPushAndCombineAction_01", "fi-cas-business", new Object[0]));
		}
	}

	/**
	 * Throws on the first pushed bill whose billhead_lk collection is non-empty. The message names
	 * that bill's source type and source id.
	 */
	private void validateTargetPayBill(Map<String, List<DynamicObject>> payBillMap) {
		// 合并付款要求按分录下推, 存在单头关联行的执行单不允许合并
		for (Map.Entry<String, List<DynamicObject>> payBills : payBillMap.entrySet()) {
			List<DynamicObject> payBillList = payBills.getValue();
			for (DynamicObject payBill : payBillList) {
				Long sourceBillId = payBill.getLong("sourcebillid");
				String sourceBillType = payBill.getString("sourcebilltype");
				DynamicObjectCollection targetRows = payBill.getDynamicObjectCollection("billhead_lk");
				if (targetRows != null && targetRows.size() > 0) {
					String errMsg = ResManager.loadKDString("付款失败，因为合并付款的排程单对应的业务源单[类型：%1$s，ID：%2$s]非分录下推。", "MultiPushAndCombineAction_02", "fi-cas-business", new Object[0]);
					throw new KDBizException(String.format(errMsg, sourceBillType, String.valueOf(sourceBillId)));
				}
			}
		}
	}

	/**
	 * Merges in place: the head bill's entry collection is extended with the entries of every
	 * other bill in the list, and the head is returned. For example, bills with 1, 2 and 1 entries
	 * and the second as master give a master with 4 entries. Bills equal to the head are skipped
	 * so its own entries are not added twice.
	 */
	private DynamicObject combine(List<DynamicObject> payBillList, DynamicObject masterPayBill) {
		// 优先主单据为头部信息来源
		DynamicObject headBill = masterPayBill != null ? masterPayBill : payBillList.get(0);
		DynamicObjectCollection entryList = headBill.getDynamicObjectCollection("entry");//先拿到head的entry

		// 除去头部对象, 合并其余单据的信息
		List<DynamicObject> otherPayBills =
				payBillList.stream().filter(payBill -> !payBill.equals(headBill)).collect(Collectors.toList());
		for (DynamicObject targetBill : otherPayBills) {
			entryList.addAll(targetBill.getDynamicObjectCollection("entry"));//把其它单据的entry都加入到head的entry里面
		}
		return headBill;//返回合并后的head单据
	}
}
