// 热更新脚本：页面加载后标记已启用热更新
document.addEventListener('DOMContentLoaded', function () {
  document.documentElement.setAttribute('data-hot', '1');
});
